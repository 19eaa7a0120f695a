/*
 * Turns a list of board records into list rows, reusing each inflated row through a holder kept in
 * the row's tag. Each bind loads the thumbnail with Picasso, fills the title, owner and pin count,
 * and records the board id at its position so getSelectBoardID can answer for rows already shown.
 * Tapping a row's refresh icon starts a spin on it and opens DownloadPinsActivity for that board
 * with request code 1. animate_stop ends the latest spin later.
 */
package com.pelvitro.pindownloaderlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.android.grid.util.DynamicHeightImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

/** Our data adapter to display each element - a custom item view in a list view. */
public class DataAdapter extends ArrayAdapter<Data> {

	Activity activity;
	int resource;
	List<Data> datas;
	/**
	 * Filled only by getView, indexed by list position: a position never bound returns null, and
	 * positions must stay below 7000.
	 */
	String[] select_id_board = new String[7000];
	/**
	 * True between animate_start and animate_stop; it guards the cancel so a stop before any start
	 * does not touch a null _animate.
	 */
	boolean is_anime = false;
	RotateAnimation _animateUpdate;
	public RotateAnimation _animate;

	public DataAdapter(Activity activity, int resource, List<Data> objects) {
		super(activity, resource, objects);

		this.activity = activity;
		this.resource = resource;
		this.datas = objects;

	}
	
	public String getSelectBoardID(int position){
		return select_id_board[position];
	}

	/*
	 * The ListView accepts a list item layout and a list object to display by
	 * adapting the data in the object to the layout
	 * 
	 * @param position
	 * 
	 * @param convertView - A recyclable View
	 * 
	 * @param parent
	 * 
	 * @returns View - The View to add to the list
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A non-null convertView already carries its holder in the tag, so findViewById runs only
		// for newly inflated rows.
		View row = convertView;
		final DealHolder holder;

		if (row == null) {

			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(resource, parent, false);

			holder = new DealHolder();

			holder.imgPin = (DynamicHeightImageView) row.findViewById(R.id.imgPin);
			holder.title = (TextView) row.findViewById(R.id.title);
			holder.username = (TextView) row.findViewById(R.id.username);
			holder.countpins = (TextView) row.findViewById(R.id.countpins);
			holder.updRefresh = (ImageView) row.findViewById(R.id.updRefresh);

			row.setTag(holder);

		} else {

			holder = (DealHolder) row.getTag();
		}

		final Data data = datas.get(position);

		Picasso.with(getContext()).load(data.imageUrl).into(holder.imgPin);
		// 1 / 1d is 1.0, so the thumbnail is drawn square whatever the image size.
		holder.imgPin.setHeightRatio(1 / 1d);
		// Rewritten on every bind, so the id at a position follows the data currently shown there.
		select_id_board[position] = data.board_id;
		holder.title.setText(data.title);
		holder.username.setText(data.username);
		holder.countpins.setText(data.countpins);

		// The listener is replaced on each bind so that a recycled row captures this position's
		// data and holder, not a previous one.
		holder.updRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataAdapter.this.animate_start(holder.updRefresh);
				Intent intent = new Intent(activity, DownloadPinsActivity.class);
				intent.putExtra("board_id", data.board_id);
				// "false" marks a single-board refresh; the download screen hands it back as
				// status_operation.
				intent.putExtra("all_update", "false");
				activity.startActivityForResult(intent, 1);
			}
		});

		// A null flag counts as not set and gets the bg_key background.
		if ((data.board_upd != null) && data.board_upd){
			row.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_key_noupd));
		} else {
			row.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_key));
		}
		return row;
	}

	static class DealHolder {
		String board_id;
		Boolean board_upd;
		DynamicHeightImageView imgPin;
		TextView title, username, countpins;
		ImageView updRefresh;
	}
	
	/**
	 * One full turn around the icon's centre every 3000 ms, repeated 3600 times, so about three
	 * hours. Each call replaces _animate, so only the latest spin can be stopped.
	 */
	public void animate_start(ImageView element) {
		_animate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		_animate.setInterpolator(new LinearInterpolator());
		_animate.setDuration(3000);
		_animate.setRepeatCount(3600);
		element.startAnimation(_animate);
		is_anime = true;
	}

	public void animate_stop() {
		if (is_anime) {
			_animate.cancel();
			is_anime = false;
		}
	}
}
