/*
 * Turns board rows into Data items for a list, creating each board's download folder and counting
 * the files in it. The constructor stores the context and rows in static fields that the static
 * generateSampleData reads, so an instance must be built first. Rows are read by the column
 * positions MyDB.selectBoardAll produces.
 */
package com.pelvitro.pindownloaderlite;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class SampleData {

static String db_data[][];
private static Context _context;

public SampleData(Context context, String[][] _data) {
	_context = context;
	db_data = _data;
}

/**
 * Builds list items from the board rows
 */
public static ArrayList<Data> generateSampleData() {
	
	ArrayList<Data> datas = new ArrayList<Data>();
		
	if (db_data.length > 0)	{
		for (int i=0; i<db_data.length; i++) {
			Data data = new Data();

			createFolderBoard(db_data[i][1]);
			String _PathToBoard = new StringBuilder()
		                .append(Environment.getExternalStorageDirectory().toString())
		                .append("/PinDownloads/").append(db_data[i][1]).append("/")
		                .toString();
			// With storage that can't be read the folder lists nothing, and 0 is shown.
			String[] files = new File(_PathToBoard).list();
			String filescount = String.valueOf(files == null ? 0 : files.length);
			
			data.board_id = db_data[i][0];
			data.board_upd = Boolean.valueOf(db_data[i][7]);
			data.imageUrl = db_data[i][4];
			// The username is the url text before its first slash, so a url of user/board gives
			// user.
			data.username=db_data[i][1].split("/")[0];
			data.title = db_data[i][2];
			// The description format receives, in order, the stored pin count, the number of files
			// found in the folder and the new pin count.
			data.countpins = 
					String.format(_context.getResources().
							getString(R.string.list_item_desc),
									db_data[i][3],
									filescount,
									db_data[i][5]);
			datas.add(data);
			}

	return datas;
} else {
	return datas;
	}
}

/**
 * Creates folder of board
 */
private static File createFolderBoard(String board_url) {
	String _PathToBoard = new StringBuilder()
            .append(Environment.getExternalStorageDirectory().toString())
            .append("/PinDownloads/").append(board_url).append("/")
            .toString();
	File myDir = new File(_PathToBoard);
	// mkdirs also creates PinDownloads when it is missing and leaves a folder that already exists
	// untouched.
	myDir.mkdirs();
	return myDir;
}

}
