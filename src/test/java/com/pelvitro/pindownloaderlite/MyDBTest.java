/*
 * Exercises MyDB's board and pin tables, each row returned as a String array with numbers as
 * strings and nulls kept. boards() walks one row through insert, every update method, clean and
 * delete, rebuilding the expected array column by column; pins() checks insert, duplicate
 * rejection, count and order.
 */
package com.pelvitro.pindownloaderlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDBTest {

	MyDB db;

	@Before
	public void open() {
		// The first check in boards() expects no rows, so each test starts from empty tables.
		db = new MyDB(RuntimeEnvironment.getApplication());
	}

	@Test
	public void boards() {
		assertEquals(0, db.selectBoardAll().length);
		// insertBoard returns the new row id as a long; the other methods take it as an int.
		int first = (int) db.insertBoard("user1/board1", "board1", "0", null);
		int second = (int) db.insertBoard("user2/board2", "board2", "4", "http://img/2.jpg");
		// A second insert with the same url returns -1 and adds no row, although the name differs.
		assertEquals(-1, db.insertBoard("user1/board1", "again", "0", null));

		String[][] all = db.selectBoardAll();
		assertEquals(2, all.length);
		// selectBoardAll lists the newest id first, so the second board is all[0].
		assertArrayEquals(db.selectBoard_id(second)[0], all[0]);
		assertArrayEquals(db.selectBoard_url("user1/board1")[0], all[1]);
		// The clone keeps all untouched; all[0] is compared again at the end.
		String[] row = all[1].clone();
		// Columns: id, url, name, the count given at insert, the image url (null here), a second
		// count starting at "0", index 6 filled in by MyDB and copied from the row, and a flag
		// starting at "0".
		assertArrayEquals(new String[] { String.valueOf(first), "user1/board1", "board1", "0", null, "0", row[6], "0" }, row);

		// updateBoard writes indices 3, 5 and 6, in that order of arguments.
		db.updateBoard(first, 7, 2, "2026-01-02 03:04");
		row[3] = "7";
		row[5] = "2";
		row[6] = "2026-01-02 03:04";
		assertArrayEquals(row, db.selectBoard_id(first)[0]);
		db.updateBoard_upd(first, true);
		row[7] = "true";
		assertArrayEquals(row, db.selectBoard_id(first)[0]);
		db.updateBoard_countpins(first, 9);
		row[3] = "9";
		assertArrayEquals(row, db.selectBoard_id(first)[0]);
		// cleanBoard zeroes both counts but keeps index 6 and the "true" flag.
		db.cleanBoard(first);
		row[3] = "0";
		row[5] = "0";
		assertArrayEquals(row, db.selectBoard_id(first)[0]);
		assertArrayEquals(all[0], db.selectBoard_id(second)[0]);

		db.insertPin(first, "p1", "http://pin/1", "one", "/sd/1.jpg", "2026-01-01 00:00");
		db.insertPin(second, "p2", "http://pin/2", "two", "/sd/2.jpg", "2026-01-01 00:00");
		// Deleting a board also drops its pins, while the other board's pin remains.
		db.deleteBoard_id(first);
		// A missing id still yields one row, with a null id, not an empty array.
		assertNull(db.selectBoard_id(first)[0][0]);
		assertEquals(0, db.getPinsCount(first));
		assertEquals(1, db.getPinsCount(second));
		assertEquals(1, db.selectBoardAll().length);
	}

	@Test
	public void pins() {
		int first = (int) db.insertPin(1, "p1", "http://pin/1", "one", "/sd/1.jpg", "2026-01-01 00:00");
		db.insertPin(1, "p2", "http://pin/2", "two", "/sd/2.jpg", "2026-01-01 00:01");
		db.insertPin(2, "p3", "http://pin/3", "three", "/sd/3.jpg", "2026-01-01 00:02");
		// The same pin id on board 1 is refused with -1, whatever the other fields.
		assertEquals(-1, db.insertPin(1, "p1", "http://pin/4", "again", "/sd/4.jpg", "2026-01-01 00:03"));

		assertEquals(2, db.getPinsCount(1));
		String[][] pins = db.selectAllPins_idboard(1);
		assertEquals(2, pins.length);
		// Pins come back newest first, so p2 precedes p1.
		assertEquals("p2", pins[0][2]);
		// Pin columns: id, board id, pin id, url, text, file path, time.
		assertArrayEquals(new String[] { String.valueOf(first), "1", "p1", "http://pin/1", "one", "/sd/1.jpg", "2026-01-01 00:00" },
				pins[1]);
		assertArrayEquals(pins[1], db.selectPin_id(first)[0]);
	}
}
