/*
 * Plays a looping movie from the app's assets in a video view, with a back arrow that closes the
 * activity. onCreate builds the player and hooks the touch listener to the arrow image. When the
 * window gains focus, the arrow's touch rectangle is computed, then the player gets its display,
 * data source, prepare and start in that order, and any failure logs and returns before playback.
 */
package com.ixvenia.dialasong2;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.IOException;

public class QMarkActivity extends Activity {
	/**
	 * Records which button took the down event, so the up event can restore that button's normal
	 * image.
	 */
	private enum BUTTONS { BUTTON_BACK, BUTTON_NONE };

	private ImageView mBackImageView;
	private ImageView mBackPressImageView;
	private VideoView mVideoView;
	private MediaPlayer mPlayer;
	private RectF mBackBounds;
	private BUTTONS mPressSource;
	   
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
		public boolean onTouch (View v, MotionEvent e) {
			float x, y;

			// A down inside mBackBounds swaps in the pressed arrow image; mBackBounds is assigned
			// only in onWindowFocusChanged.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				x = e.getX(); y = e.getY();
				mPressSource = BUTTONS.BUTTON_NONE;
				if (mBackBounds.contains (x, y)) {
					mPressSource = BUTTONS.BUTTON_BACK;
					mBackPressImageView.setVisibility (View.VISIBLE);
					mBackImageView.setVisibility (View.INVISIBLE);
				} // if
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				x = e.getX(); y = e.getY();
				switch (mPressSource) {
				case BUTTON_BACK:
					mBackImageView.setVisibility (View.VISIBLE);
					mBackPressImageView.setVisibility (View.INVISIBLE);
					mPressSource = BUTTONS.BUTTON_NONE;
					break;
				default:
					break;
				} // switch
				// The finish test uses only the up position, so releasing inside the bounds closes
				// the activity; releasing outside only restores the arrow.
				if (mBackBounds.contains (x, y)) { finish(); }
			} // if
			// Returning false lets the view's own touch handling run as well, and that handling
			// keeps the later events of the gesture coming.
			return false;
		} // onTouch ()
	};  
	   
	@Override
	protected void
	onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.activity_qmark);
		
		mVideoView = (VideoView) findViewById (R.id.qMarkVideoView);
		mBackImageView = (ImageView) findViewById (R.id.qmarkArrowImageView);
		mBackPressImageView = (ImageView) findViewById (R.id.qmarkArrowPressImageView);
		
		mPlayer = new MediaPlayer();
		// Looping is set while the player is idle and still applies once the movie is prepared, so
		// the clip repeats.
		mPlayer.setLooping (true);
		
		mBackImageView.setOnTouchListener (mOnTouch);
		// A long-clickable view consumes ACTION_DOWN in its own touch handling, so it goes on to
		// receive ACTION_UP; without this the listener would see only the down event.
		mBackImageView.setLongClickable (true);
	} // onCreate ()
	
	/**
	 * Stop if playing, then release; stop is refused before the movie was prepared, and the player
	 * cannot be used after release.
	 */
	protected void
	onDestroy() {
		super.onDestroy();
		if (mPlayer.isPlaying())
			mPlayer.stop();
		mPlayer.release();
	} // onDestroy ()
	
	@Override
	public boolean
	onCreateOptionsMenu (Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_qmark, menu);
		return true;
	}
	
	public void
	onWindowFocusChanged (boolean focus) {
		if (focus) { // --------------------------->>
			// The video view's size is read here and not in onCreate, because the view has not
			// been laid out there; it is passed to ButtonHelper with the arrow bounds resource.
			ButtonHelper helper = new ButtonHelper (this, mVideoView.getWidth(), mVideoView.getHeight());
			mBackBounds = helper.buttonBounds (R.array.url_arrow_bounds);
			
			// Set up video view
			mPlayer.setDisplay (mVideoView.getHolder());
			AssetFileDescriptor afd;
			try {
				afd = getAssets().openFd ("qmarkMovie.m4v");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e ("QMarkActivity::onWindowFocusChanged", "IO Exception opening FD");
				return;
			}
			try {
				mPlayer.setDataSource (afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Log.e ("QMarkActivity::onWindowFocusChanged", "Illegal argument exception setting data source");
				return;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e ("QMarkActivity::onWindowFocusChanged", "Illegal state exception setting data source");
				return;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e ("QMarkActivity::onWindowFocusChanged", "IO exception setting data source");
				return;
			} finally {
				// The player keeps its own copy of the descriptor
				try { afd.close(); } catch (IOException e) {}
			} // try
			try {
				// prepare must follow setDataSource and blocks until the player is ready; start is
				// reached only if every earlier step succeeded.
				mPlayer.prepare ();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e ("QMarkActivity::onWindowFocusChanged", "Illegal state exception preparing media player");
				return;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e ("QMarkActivity::onWindowFocusChanged", "IO exception preparing media player");
				return;
			} // try
			mPlayer.start();
		} // if
	} // onWindowFocusChanged ()

} // QMarkActivity ---------------------------------------------------------------------->>
