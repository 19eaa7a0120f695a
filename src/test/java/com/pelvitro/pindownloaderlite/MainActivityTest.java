/*
 * Drives MainActivity's board list the way a user does, typing a path and pressing Add, then reads
 * the rows back through the ListView. addBoard idles the main looper after each click so the list
 * is rebuilt before any check, and text() reads one TextView of a row. One test checks the rows
 * and the intent a row's refresh button starts; the other makes external storage unusable and
 * checks that the list still shows zero counts.
 */
package com.pelvitro.pindownloaderlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Types a board path into the field and presses Add, as a user does */
	static void addBoard(MainActivity main, String path) {
		main.boardUrl.setText(path);
		main.findViewById(R.id.addBoard).performClick();
		// Runs any work the click posted, so the rebuilt adapter is in place before the caller
		// reads the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void addsBoardsAndStartsTheirDownload() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The surrounding spaces are trimmed before insert; the blank path below trims to empty
		// and adds nothing, which leaves two rows.
		addBoard(main, " user1/board1 ");
		addBoard(main, "user2/board2");
		addBoard(main, "   ");

		assertEquals(2, main.listBoards.getCount());
		String counts = main.getString(R.string.list_item_desc, "0", "0", "0");
		// Newest first: user2/board2, added last, is child 0.
		View newest = main.listBoards.getChildAt(0), oldest = main.listBoards.getChildAt(1);
		// The title is the part after the slash and the username the part before it.
		assertEquals("board2", text(newest, R.id.title));
		assertEquals("user2", text(newest, R.id.username));
		assertEquals(counts, text(newest, R.id.countpins));
		assertEquals("board1", text(oldest, R.id.title));
		assertEquals("user1", text(oldest, R.id.username));

		newest.findViewById(R.id.updRefresh).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Request code 1 is the one MainActivity.onActivityResult handles.
		assertEquals(1, started.requestCode);
		Intent intent = started.intent;
		assertEquals(DownloadPinsActivity.class.getName(), intent.getComponent().getClassName());
		// board_id is the row's id column, index 0, as a string.
		assertEquals(new MyDB(main).selectBoard_url("user2/board2")[0][0], intent.getStringExtra("board_id"));
		assertEquals("false", intent.getStringExtra("all_update"));
	}

	@Test
	public void listsBoardsWhenStorageCannotBeWritten() throws Exception {
		// A file stands where the storage folder should be, so no board folder can be made or read.
		File storage = tmp.newFile();
		// Pointing storage at a plain file means no board folder can exist under it.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		addBoard(main, "user1/board1");
		// The row still shows three zero counts rather than failing.
		assertEquals(main.getString(R.string.list_item_desc, "0", "0", "0"), text(main.listBoards.getChildAt(0), R.id.countpins));
	}
}
