/*
 * Runs DownloadPinsActivity under Robolectric against a local HTTP server that serves a temporary
 * folder holding one board, user1/board1, with three image files. Each test seeds the folder,
 * starts the server and puts its address in the pinterest.url property. download() plays the
 * WebView's part: it hands the fetched page to the chrome client's onJsPrompt, then pumps the main
 * looper until the activity finishes. Tests then check the saved files, the board row read through
 * MyDB, the result code and intent, and the tracker's screen name.
 */
package com.pelvitro.pindownloaderlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import pinterest.PinterestStandIn;

@RunWith(RobolectricTestRunner.class)
public class DownloadPinsActivityTest {

	/**
	 * JUnit deletes this folder after each test, so files one test adds, such as the 160 extra
	 * pins, never reach the next.
	 */
	@Rule
	public TemporaryFolder site = new TemporaryFolder();
	PinterestStandIn pinterest;
	String[] names = { "a.jpg", "b.jpg", "c.gif" };
	File boardDir;

	@Before
	public void startPinterest() throws Exception {
		// Makes the nested user1/board1 folder, which the server answers as a board page at
		// /user1/board1.
		boardDir = site.newFolder("user1", "board1");
		for (String name : names) {
			// Each file holds "pin " plus its name, so every file differs and a byte comparison
			// shows which one was saved where.
			Files.write(new File(boardDir, name).toPath(), ("pin " + name).getBytes());
		}
		// Port 0 lets the system pick a free port; url() reports the one it chose.
		pinterest = new PinterestStandIn(site.getRoot(), 0);
		// Set before any activity is built, and cleared in stopPinterest so no later test sees a
		// stopped server's port.
		System.setProperty("pinterest.url", pinterest.url());
	}

	@After
	public void stopPinterest() {
		pinterest.stop();
		System.clearProperty("pinterest.url");
	}

	/** Runs the activity for a board, playing the WebView's part, until it finishes */
	static DownloadPinsActivity download(Intent intent) throws Exception {
		// Not made visible: that runs the looper's queue dry, timer ticks and all.
		DownloadPinsActivity activity = Robolectric.buildActivity(DownloadPinsActivity.class, intent)
				.create().start().postCreate(null).resume().get();
		// The page fetched with Jsoup below is the same page the activity loaded.
		String page = shadowOf(activity.webview).getLastLoadedUrl();
		// Both waiting loops share this 30-second budget; on timeout the method returns anyway, so
		// a test fails on its assertions instead of hanging.
		long deadline = System.currentTimeMillis() + 30000;
		// The pin count comes from the page on a background thread.
		while (activity.pincount == 1 && System.currentTimeMillis() < deadline) {
			// The loop treats a pincount still equal to 1 as not yet read from the page.
			Thread.sleep(10);
		}
		// The receiver ignores completion because the test never reads the prompt's answer.
		JsPromptResult confirmed = new JsPromptResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
			}
		});
		// Feeds the page body as the prompt's default text under the message "HTMLOUT"; for three
		// files that body holds three GrowthUnauthPinImage divs, with c.gif listed as c.jpg and
		// GIF beside it.
		shadowOf(activity.webview).getWebChromeClient().onJsPrompt(activity.webview, page, "HTMLOUT",
				Jsoup.connect(page).get().body().html(), confirmed);
		while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
			// Advancing the paused looper's clock 5 seconds at a time runs posted timer ticks; the
			// sleep gives background download threads time between advances.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Thread.sleep(50);
		}
		return activity;
	}

	static Intent boardIntent() {
		// insertBoard returns the row id as a long; the intent carries it as a string, with
		// all_update "false", the same extras MainActivityTest sees the list send.
		String id = String.valueOf(new MyDB(RuntimeEnvironment.getApplication()).insertBoard("user1/board1", "board1", "0", null));
		return new Intent().putExtra("board_id", id).putExtra("all_update", "false");
	}

	static View row(MainActivity main) {
		// Child 0 is the newest board, as MainActivityTest shows.
		return main.listBoards.getChildAt(0);
	}

	@Test
	public void downloadsBoardFromTheList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityTest.addBoard(main, "user1/board1");
		// The intent is taken from what the row started, so the list's own extras drive the
		// download.
		row(main).findViewById(R.id.updRefresh).performClick();
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		DownloadPinsActivity activity = download(started);

		File saved = new File(Environment.getExternalStorageDirectory(), "PinDownloads/user1/board1");
		for (String name : names) {
			assertArrayEquals(Files.readAllBytes(new File(boardDir, name).toPath()),
					Files.readAllBytes(new File(saved, name).toPath()));
		}
		// Index 3 takes updateBoard's first count, 5 its second and 7 the flag from
		// updateBoard_upd, as MyDBTest lays out; all three pins were on the page and all three
		// were saved.
		String[] board = new MyDB(main).selectBoard_url("user1/board1")[0];
		assertEquals("3", board[3]);
		assertEquals("3", board[5]);
		assertEquals("true", board[7]);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("false", result.getStringExtra("status_operation"));
		// getTracker caches one tracker for each name, so this is the tracker the activity set its
		// screen name on.
		Tracker tracker = ((MyApplication) activity.getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		assertEquals("DownloadPinsActivity", tracker.get("&cd"));

		// Read before the result arrives, because loadBoards then replaces the adapter.
		RotateAnimation spin = main.adapter._animate;
		// onActivityResult stops the animation and rebuilds the list from the database.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
		// animate_stop cancels the spin, and cancel resets its start time.
		assertEquals(Long.MIN_VALUE, spin.getStartTime());
		assertEquals(main.getString(R.string.list_item_desc, "3", "3", "3"), MainActivityTest.text(row(main), R.id.countpins));
		assertEquals(R.drawable.bg_key_noupd, shadowOf(row(main).getBackground()).getCreatedFromResId());
	}

	@Test
	public void secondDownloadSavesNothingNew() throws Exception {
		// The same board runs twice; the second run finds all three files already saved, so index
		// 3 stays 3 while index 5 drops to 0.
		Intent intent = boardIntent();
		download(intent);
		download(intent);
		String[] board = new MyDB(RuntimeEnvironment.getApplication()).selectBoard_url("user1/board1")[0];
		assertEquals("3", board[3]);
		assertEquals("0", board[5]);
	}

	@Test
	public void keepsToTheLimitWhenTheLastTickPassesIt() throws Exception {
		// 160 pins in one tick: it reaches the pin count and passes DOWNLOAD_LIMIT at once.
		for (int i = names.length; i < 160; i++) {
			// Brings the board to 160 pins, each a one-byte file.
			Files.write(new File(boardDir, i + ".jpg").toPath(), new byte[] { 1 });
		}
		DownloadPinsActivity activity = download(boardIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The folder holds exactly DOWNLOAD_LIMIT files even though the page lists 160.
		assertEquals(activity.DOWNLOAD_LIMIT, activity.myDir.list().length);
	}

	@Test
	public void noConnectionCancels() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A null active network makes the device look offline before the activity starts.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		DownloadPinsActivity activity = download(boardIntent());
		assertEquals(context.getString(R.string.toast_noconnection_internet), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("false", shadowOf(activity).getResultIntent().getStringExtra("status_operation"));
	}

	@Test
	public void savesPageToFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only create() runs, so no page loads and savePageToFileSD is called directly.
		DownloadPinsActivity activity = Robolectric.buildActivity(DownloadPinsActivity.class, boardIntent()).create().get();
		activity.savePageToFileSD("page.html", "<p>pins</p>");
		File page = new File(Environment.getExternalStorageDirectory(), "PinDownloads/page.html");
		assertEquals("<p>pins</p>", new String(Files.readAllBytes(page.toPath())));
		// Saving the page also sets RESULT_OK and finishes the activity.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
