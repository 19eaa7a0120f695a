package com.pelvitro.pindownloaderlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

/** The board list: adds boards and shows the counts that DownloadPinsActivity returns */
public class MainActivity extends Activity {

	EditText boardUrl;
	ListView listBoards;
	DataAdapter adapter;
	private MyDB db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		db = new MyDB(this);
		boardUrl = (EditText) findViewById(R.id.boardUrl);
		listBoards = (ListView) findViewById(R.id.listBoards);
		findViewById(R.id.addBoard).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A board path such as user1/board1; its name is the part after the slash.
				String path = boardUrl.getText().toString().trim();
				if (path.length() > 0) {
					db.insertBoard(path, path.substring(path.indexOf('/') + 1), "0", null);
					loadBoards();
				}
			}
		});
		loadBoards();
	}

	private void loadBoards() {
		new SampleData(this, db.selectBoardAll());
		adapter = new DataAdapter(this, R.layout.list_item_board, SampleData.generateSampleData());
		listBoards.setAdapter(adapter);
	}

	// DataAdapter starts DownloadPinsActivity with request code 1.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		adapter.animate_stop();
		loadBoards();
	}
}
