package com.pelvitro.pindownloaderlite;

/** Holds a board's id, thumbnail, title, owner, pin count and update flag */
public class Data {
	public String title, username, countpins, imageUrl, board_id;
	/**
	 * May be null; DataAdapter treats null the same as false.
	 */
	public Boolean board_upd;
}
