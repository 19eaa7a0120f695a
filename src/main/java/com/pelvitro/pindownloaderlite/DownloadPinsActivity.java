/*
 * Downloads the images of one board. The board row is read from the database by the id in the
 * intent. Its page loads in a WebView that scrolls to the bottom after each load. A timer polls
 * every 5 seconds: it pulls the page body through a JavaScript prompt, parses image URLs with
 * Jsoup, removes duplicates and shows a random preview. Meanwhile getPinsCount fetches the
 * expected pin count. Polling stops when enough URLs are found, the count stalls, the limit is
 * passed, parsing fails or the connection drops. getImagesSD then saves each image into a
 * per-board folder, updates the database and returns status_operation to the caller.
 */
package com.pelvitro.pindownloaderlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.etsy.android.grid.util.DynamicHeightImageView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class DownloadPinsActivity extends Activity {

	// Cap on collected URLs; above it the list is trimmed to exactly this many before downloading.
	int DOWNLOAD_LIMIT = 150;
	// Rows from db.selectBoard_id; column 0 is parsed as the numeric id for the updates, column 1
	// is appended to the URL and used as the folder name.
	String[][] board;
	TextView progressBarTitle;
	WebView webview;
	ProgressBar progressBar;
	String base_url, param, formatteddefDate, all_update;
	File myDir;
	DynamicHeightImageView image;
	// pincount stays 1 until getPinsCount stores the real count; cnt counts polls and indexes
	// al_img_count.
	int scrollto = 1, pincount = 1, pincount_correct = 7, cnt = 0;
	// html is written by the prompt handler and read by the timer. Both run on the UI thread, so
	// each poll parses the markup captured by an earlier poll, and the first poll parses an empty
	// string.
	String html = "", ret_html = "";
	// al_img holds unique image URLs; al_img_count holds its size after each poll, as text, for
	// stall detection.
	ArrayList<String> al_img = new ArrayList<String>(), al_img_count = new ArrayList<String>();
	// One task instance serves every stop path; an AsyncTask can be executed only once.
	getImagesSD _getImagesSD = new getImagesSD();
	private MyDB db;
	Handler timerHandler = new Handler();

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_downloadpins);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Tracker t = ((MyApplication) this.getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		t.setScreenName("DownloadPinsActivity");

		db = new MyDB(this);
		/* Get the Intent that started this activity and extract the string */
		Intent intent = getIntent();
		String board_id = intent.getStringExtra("board_id");
		all_update = intent.getStringExtra("all_update");

		Date defDate = Calendar.getInstance().getTime();
		SimpleDateFormat allFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		formatteddefDate = allFormatter.format(defDate);

		// A missing or non-numeric board_id extra makes Integer.valueOf throw here.
		board = db.selectBoard_id(Integer.valueOf(board_id));

		// The system property can override the site root; the board's second column is appended to
		// it.
		base_url = System.getProperty("pinterest.url", "https://www.pinterest.com/") + board[0][1];

		myDir = createFolderBoard();

		// Runs alongside the polling, so early polls measure progress against a pin count of 1.
		new getPinsCount().execute(base_url);

		image = (DynamicHeightImageView) findViewById(R.id.image);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBarTitle = (TextView) findViewById(R.id.progressBarTitle);

		webview = (WebView) findViewById(R.id.mWebView);
		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
					JsPromptResult result) {
				// The tag matches the prompt sent by timerRunnable; confirm() lets the script
				// continue with no dialog shown.
				if ("HTMLOUT".equals(message)) {
					html = defaultValue;
					result.confirm();
					return true;
				}
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Only img src attributes are needed, so the page's images are not fetched.
		webview.getSettings().setLoadsImagesAutomatically(false);
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

				// Waits 2 seconds off the UI thread after each load, then scrolls to the end so
				// the page loads further pins for later polls.
				new Thread() {
					public void run() {
						try {
							sleep(2000);
						} catch (Throwable t) {
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// scroll to the bottom so the page loads more pins
								webview.scrollTo(0, Integer.MAX_VALUE);
							}
						});
					}
				}.start();
			}
		});

		webview.loadUrl(base_url);
		// First poll runs at once; each poll schedules the next one itself.
		timerHandler.postDelayed(timerRunnable, 0);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onDestroy() {
		// Stops polling and cancels the download, which checks isCancelled between files.
		timerHandler.removeCallbacks(timerRunnable);
		_getImagesSD.cancel(true);
		super.onDestroy();
	}

	// True only when an active network exists and is connected or connecting; a null active
	// network raises inside the try and yields false.
	private boolean netCheckin() {
		try {
			ConnectivityManager nInfo = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			nInfo.getActiveNetworkInfo().isConnectedOrConnecting();
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if ((netInfo != null) && (netInfo.isConnectedOrConnecting())) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	// True if any network reported by the system is in the CONNECTED state.
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}

		}
		return false;
	}

	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			if (netCheckin() && isConnectingToInternet()) {

				// Asks the page for its body markup; the answer arrives later through onJsPrompt.
				webview.loadUrl("javascript:prompt('HTMLOUT', document.getElementsByTagName('body')[0].innerHTML);");
				
				try {
					Document doc = Jsoup.parseBodyFragment(html);
					if (doc != null) {
						// Matches only divs whose class attribute equals exactly
						// GrowthUnauthPinImage; when the container's text mentions GIF, the .jpg
						// in its first image's src becomes .gif.
						Elements fadeContainer = doc.select("div[class=GrowthUnauthPinImage]");
						for (Element fc : fadeContainer) {
							Element img = fc.select("img").first();
							if (img != null) {
								String src = img.attr("src");
								if (fc.text().contains("GIF")) {
									src = src.replace(".jpg", ".gif");
								}
								al_img.add(src);
							}
						}
					}
				} catch (Exception e) {
					// Unparsable markup ends collection and downloads what was gathered so far.
					timerHandler.removeCallbacks(timerRunnable);
					_getImagesSD.execute();
				}

				// Duplicates are dropped through a HashSet, which discards the original order;
				// later trimming and previews follow the set's order.
				HashSet<String> hs = new HashSet<String>();
				hs.addAll(al_img);
				al_img.clear();
				al_img.addAll(hs);
				
				al_img_count.add(String.valueOf(al_img.size()));

				progressBar.setMax(pincount);
				progressBar.setProgress(al_img.size());
				// The preview is a random collected image; GIF URLs show a fixed drawable instead.
				if (al_img.size() > 0) {
					Random r = new Random();
					int rnd = r.nextInt(al_img.size());
					if (!al_img.get(rnd).contains(".gif")) {
						Picasso.with(DownloadPinsActivity.this).load(al_img.get(rnd)).into(image);
					} else {
						Picasso.with(DownloadPinsActivity.this).load(R.drawable.background_android)
								.into(image);
					}
				}

				// Collection stops once the board's pin count is reached. Otherwise the page is
				// polled again in 5 seconds. Past DOWNLOAD_LIMIT the trim below starts the download.
				if (al_img.size() > 0 && al_img.size() >= pincount && al_img.size() <= DOWNLOAD_LIMIT) {
					timerHandler.removeCallbacks(timerRunnable);
					_getImagesSD.execute();
				} else {
					timerHandler.postDelayed(this, 5000);
				}

				// From the fourth poll on, if the last four recorded sizes are equal (say 40, 40,
				// 40, 40 at indices 0 to 3 when cnt is 3), the board is treated as fully loaded.
				if (cnt >= 3) {
					if ((al_img_count.get(cnt).equals(al_img_count.get(cnt - 1)))
							&& (al_img_count.get(cnt).equals(al_img_count.get(cnt - 2)))
							&& (al_img_count.get(cnt).equals(al_img_count.get(cnt - 3)))) {

						timerHandler.removeCallbacks(timerRunnable);
						_getImagesSD.execute();
					}
				}

				if (al_img.size() > DOWNLOAD_LIMIT) {
					timerHandler.removeCallbacks(timerRunnable);
					// Removes indices DOWNLOAD_LIMIT - 1 up to but not including the last element.
					// With 200 URLs, indices 149 to 198 go, leaving the first 149 plus the last,
					// 150 in all.
					al_img.subList(DOWNLOAD_LIMIT - 1, al_img.size() - 1).clear();
					_getImagesSD.execute();
				}

				// The count label appears only once the real pin count is known.
				if (pincount > 1) {
					progressBarTitle.setText(String.valueOf(al_img.size()) + " / "
							+ String.valueOf(pincount));
				}
				cnt++;
			} else {
				// Without a connection, polling stops and the download task runs; it then reports
				// nointernet and closes the screen.
				Toast.makeText(DownloadPinsActivity.this, R.string.toast_noconnection_internet,
						Toast.LENGTH_LONG).show();
				timerHandler.removeCallbacks(timerRunnable);
				_getImagesSD.execute();
			}
		}
	};

	class MyJavaScriptInterface {
		public void processHTML(String _html) {
			html = _html;
		}
	}

	// Writes the markup to PinDownloads/filename on external storage and closes with RESULT_OK. If
	// storage is not writable, or any step throws, the exception is swallowed and the screen stays
	// open.
	public void savePageToFileSD(String filename, String html) {
		timerHandler.removeCallbacks(timerRunnable);
		try {

			if (isExternalStoragePresent()) {
				String OUT_PATH = Environment.getExternalStorageDirectory().toString() + "/PinDownloads/";
				File dbdir = new File(OUT_PATH);
				dbdir.mkdirs();
				File myFile = new File(Environment.getExternalStorageDirectory().toString()
						+ "/PinDownloads/" + filename);
				myFile.createNewFile();
				FileOutputStream fOut = new FileOutputStream(myFile);
				try {
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					myOutWriter.append(html);
					myOutWriter.close();
				} finally {
					fOut.close();
				}

				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();

			}
		} catch (Exception e) {
		}
	}

	// Writable only when fully mounted; a read-only mount counts as absent.
	private boolean isExternalStoragePresent() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}

	// Creates PinDownloads/<board column 1>/; a folder that already exists is reused.
	private File createFolderBoard() {
		File myDir;
		String sdCard = Environment.getExternalStorageDirectory().toString() + "/PinDownloads/"
				+ board[0][1] + "/";
		myDir = new File(sdCard);
		myDir.mkdirs();
		return myDir;
	}

	private class getImagesSD extends AsyncTask<String, Void, String> {

		/**
		 * Files actually written in this run, passed to updateBoard as the count of new pins.
		 */
		int countnewpins = 0;

		@Override
		protected void onPreExecute() {
			progressBar.setMax(al_img.size());
			progressBar.setProgress(0);
		}

		@Override
		protected String doInBackground(String... params) {
			// Snapshot of the list size, used as the denominator of the progress label.
			final int allcount = al_img.size();
			int i = 1;
			if (isConnectingToInternet() && allcount > 0) {
				for (String img_URL : al_img) {
					if (isCancelled()) {
						break;
					}
					try {
						// The regex swaps any slash-delimited four-character segment ending in x
						// for /originals/; the file name comes from the unchanged URL's last
						// segment.
						URL url = new URL(img_URL.replaceAll("/...x/", "/originals/"));
						String imageName = img_URL.substring(img_URL.lastIndexOf('/') + 1,
								img_URL.length());
						final File file = new File(myDir, imageName);
						// Files already on disk are skipped, so a repeat run fetches only new
						// pins.
						if (!file.exists()) {
							// A timeout and body size of 0 remove both limits; HTTP error statuses
							// and non-image content types do not throw.
							Connection.Response resultImageResponse = Jsoup
									.connect(url.toString())
									.userAgent(
											"Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
									.timeout(0).maxBodySize(0).ignoreHttpErrors(true)
									.ignoreContentType(true).followRedirects(true).execute();
							FileOutputStream out = new FileOutputStream(file);
							try {
								out.write(resultImageResponse.bodyAsBytes());
							} finally {
								out.close();
							}
							progressBar.setProgress(i);
							final int progress = i;
							// views may only be touched on the UI thread
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressBarTitle.setText(String.valueOf(progress) + " / "
											+ String.valueOf(allcount));
									// Every tenth index shows the saved file as the preview.
									if (progress % 10 == 0) {
										Picasso.with(DownloadPinsActivity.this).load(file).into(image);
									}
								}
							});
							countnewpins++;
							progressBar.setProgress(i);
						}
					} catch (IOException e) {
						
					} catch (Exception e) {
						
					}
					// Advances for skipped and failed URLs too, so progress counts URLs processed,
					// not files saved.
					i++;
				}
				return "";
			} else {
				// Also returned when the list is empty, so nothing is written to the database in
				// that case.
				return "nointernet";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("nointernet")) {
				Toast.makeText(DownloadPinsActivity.this, R.string.toast_noconnection_internet,
						Toast.LENGTH_LONG).show();
				Intent intent = getIntent();
				intent.putExtra("status_operation", all_update);
				setResult(RESULT_CANCELED, intent);
				finish();
			} else {
				// Stores the pin count, the new-file count and the time this screen was opened,
				// then marks the board updated, which gives it the bg_key_noupd row background.
				db.updateBoard(Integer.valueOf(board[0][0]), pincount, countnewpins,
						formatteddefDate);
				db.updateBoard_upd(Integer.valueOf(board[0][0]), true);
				
				Toast.makeText(
						DownloadPinsActivity.this,
						String.format(
								getResources().getString(R.string.toast_download_board_true),
								myDir.toString()), Toast.LENGTH_LONG).show();

				// Delays closing by 3 seconds so the toast stays visible, then returns RESULT_OK
				// with status_operation.
				new Thread() {
					public void run() {
						try {
							sleep(3000);
						} catch (Throwable t) {
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Intent intent = getIntent();
								intent.putExtra("status_operation", all_update);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
					}
				}.start();

			}
		}
	}

	// Reads the pin count from the board page's pinterestapp:pins meta tag. A missing tag sets
	// 100; an IOException leaves the earlier value, 1 at start.
	private class getPinsCount extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			Document doc;
			try {
				doc = Jsoup.connect(params[0]).get();
				Element pins = doc.select("meta[name=pinterestapp:pins]").first();
				if (pins != null) {
					pincount = Integer.valueOf(pins.attr("content").trim());
				} else {
					pincount = 100;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

}
