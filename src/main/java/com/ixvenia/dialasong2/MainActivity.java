/*
 * Main screen of the player: it lays bitmap buttons over a background image in an absolute layout
 * and hit-tests each touch on the background against one rectangle per button. A press swaps in
 * the button's pressed image and records which button it was; the release restores that image and
 * turns the release position into an intent for the DialASong2 service or another activity. While
 * the activity is resumed, a receiver takes the service's broadcasts and uses them to run the tape
 * animation, the progress dialogs, the new-song star and a song-title overlay. The overlay's text
 * is shrunk until it fits, and a background thread sends a broadcast two seconds later to hide it.
 */
package com.ixvenia.dialasong2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class MainActivity extends FragmentActivity {
	/**
	 * Built in onCreate from the display width and height and the shared bitmap store; it creates
	 * every view and touch rectangle used here.
	 */
	ButtonHelper mHelper;
	/**
	 * Only mBGImageView has a touch listener; touches on the button images are resolved against
	 * the rectangles below.
	 */
	ImageView mBGImageView, mNextImageView, mGetImageView, mPlayImageView, mURLImageView, mTapeImageView, mQImageView;
	/**
	 * Set once in onCreate and tested in the order next, get, play, URL, Q, so where two
	 * rectangles overlap the earlier one wins.
	 */
	private RectF mNextRect, mGetRect, mPlayRect,mURLRect,mQRect;
	/**
	 * Each is non-null only while its dialog is shown; the hide methods dismiss it and set it back
	 * to null.
	 */
	private ProgressDialog mPListLoader, mSongLoader;
	TextView mSongTextView;
	/**
	 * Set by a NEW_SONG_AVAILABLE broadcast and cleared by the next release on Next, which then
	 * sends EXTRA_NEW once.
	 */
	private boolean mHaveNew = false;
	/**
	 * Two-second timer for the title overlay; a touch-down interrupts it, which ends the sleep
	 * early and sends the hide broadcast at once.
	 */
	Thread mSongTextDisplayThread;
	
	/**
	 * Records which button went down so ACTION_UP restores that button's normal image, even if the
	 * finger lifts somewhere else; PLAY and PAUSE record which icon was showing at the press.
	 */
	private enum BUTTONS {
		BUTTON_NEXT,
		BUTTON_GET,
		BUTTON_PLAY,
		BUTTON_PAUSE,
		BUTTON_URL,
		BUTTON_Q,
		BUTTON_NONE
	}
	/**
	 * Set to BUTTON_NONE in onCreate before any touch can arrive, because a switch on a null enum
	 * throws NullPointerException.
	 */
	private BUTTONS mPressSource;
	BitmapStore mStore;
	private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			Intent i;

			// The action follows the release position, not the press position: pressing Next and
			// lifting over Get restores the Next image and starts ACTION_GET.
			if (ev.getAction() == MotionEvent.ACTION_UP) { // Handle button pop
															// to normal on
															// release
				switch (mPressSource) {
					case BUTTON_NEXT:
						mNextImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_next));
						break;
					case BUTTON_GET:
						mGetImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_get));
						break;
					case BUTTON_PLAY:
						mPlayImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_play));
						break;
					case BUTTON_PAUSE:
						mPlayImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_pause));
						break;
					case BUTTON_URL:
						mURLImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_url));
						break;
					case BUTTON_Q:
						mQImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_qmark));
						break;
					default:
				}

				float x, y;
				x = ev.getX();
				y = ev.getY();
				if (mNextRect.contains(x, y)) {
					Log.i("MainActivity::mOnTouch::onTouch", "Next rect (" + String.valueOf(mHaveNew) + ")");
					// If a new song was flagged, the flag is consumed here, so only the first Next
					// after the star appeared carries EXTRA_NEW.
					i = new Intent(DialASong2.ACTION_NEXT, null, MainActivity.this, DialASong2.class);

					if (mHaveNew) {
						mHaveNew = false;
						i.putExtra(DialASong2.EXTRA_NEW, true);
					}
					startService(i);
				} else if (mGetRect.contains(x, y)) {
					Log.i("MainActivity::mOnTouch::onTouch", "Get rect");
					i = new Intent(DialASong2.ACTION_GET, null, MainActivity.this, DialASong2.class);

					startService(i);
				} else if (mPlayRect.contains(x, y)) {
					Log.i("MainActivity::mOnTouch::onTouch", "Play rect");

					// The icon is flipped before the service acts: if nothing is playing, the
					// pause icon is shown; otherwise the play icon.
					if (DialASong2.isPlaying() == false) {

						mPlayImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_pause));
					} else {
						mPlayImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_play));
					}
					i = new Intent(DialASong2.ACTION_PLAY, null, MainActivity.this, DialASong2.class);

					startService(i);
				} else if (mURLRect.contains(x, y)) {
					Log.i("MainActivity::mOnTouch::onTouch", "URL RECT");
					i = new Intent(MainActivity.this, LinksActivity.class);
					startActivity(i);
				} else if (mQRect.contains(x, y)) {
					Log.i("MainActivity::mOnTouch::onTouch", "Q BUTTON");
					// Playback is stopped with the same ACTION_PLAY intent the play button sends
					// before the URI from resources is opened in a viewer.
					if (DialASong2.isPlaying() == true) {
						stopAnimation();
						mPlayImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_play));
						i = new Intent(DialASong2.ACTION_PLAY, null, MainActivity.this, DialASong2.class);

						startService(i);
					}
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(getResources().getString(R.string.dialasong_uri)));
					startActivity(i);
				} else {
					Log.i("MainActivity::mOnTouch::onTouch", "IGNORE");
				}
			} else if (ev.getAction() == MotionEvent.ACTION_DOWN) { // Handle
																		// button
																		// press

				mPressSource = BUTTONS.BUTTON_NONE;

				// A new press cancels the title timer; the interrupted thread still sends the hide
				// broadcast, so the title goes away at once.
				if (mSongTextDisplayThread != null && mSongTextDisplayThread.isAlive() == true) {
					mSongTextDisplayThread.interrupt();
					mSongTextDisplayThread = null;
				}
				float x, y;
				x = ev.getX();
				y = ev.getY();
				if (mNextRect.contains(x, y)) {
					mPressSource = BUTTONS.BUTTON_NEXT;
					// While a new song is flagged, the Next button shows the star, so its pressed
					// image is the pressed star.
					if (mHaveNew)
						mNextImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_star_press));
					else
						mNextImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_next_press));
						
				} else if (mGetRect.contains(x, y)) {
					mPressSource = BUTTONS.BUTTON_GET;
					mGetImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_get_press));
				} else if (mPlayRect.contains(x, y)) {
					// The current playing state picks both the pressed image and the recorded
					// source, and the release restores the icon that matches it.
					if (DialASong2.isPlaying() == true) {
						mPressSource = BUTTONS.BUTTON_PAUSE;
						mPlayImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_pause_press));
					} else {
						mPressSource = BUTTONS.BUTTON_PLAY;
						mPlayImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_play_press));
					}
				} else if (mURLRect.contains(x, y)) {
					mPressSource = BUTTONS.BUTTON_URL;
					mURLImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_url_press));
				} else if (mQRect.contains(x, y)) {
					mPressSource = BUTTONS.BUTTON_Q;
					mQImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_qmark_press));
				}
			}
			// Returning false lets the view's own touch handling run; the background is
			// long-clickable, so it claims the gesture and ACTION_UP still reaches this listener.
			return false;
		}
	};

	/**
	 * Registered only between onResume and onPause, so broadcasts sent while the activity is
	 * paused are not received.
	 */
	private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			String action = i.getAction();

			// These are the actions added to the filter in onResume.
			if (action.equals(DialASong2.ACTION_PLAYING)) {
				Log.i("MainActivity::mBroadcast::onReceive", "PLAYING");
				hideSongLoading();
				// SUPPRESS_PLAYBACK keeps the tape animation stopped even though PLAYING was sent;
				// the song title is still shown when SONG_ID is given.
				if (i.getBooleanExtra(DialASong2.EXTRA_SUPPRESS_PLAYBACK, false) == false) {
					startAnimation();
				}
				// -1 is the default when no id is given; only non-negative ids show a title.
				int id = i.getIntExtra(DialASong2.EXTRA_SONG_ID, -1);
				if (id >= 0) {
					displaySongTitle(id);
				}
			} else if (action.equals(DialASong2.ACTION_PREPARED)) {
				Log.i("MainActivity::mBroadcast::onReceive", "PREPARED");
				hideSongLoading();
			} else if (action.equals(DialASong2.ACTION_PAUSED)) {
				stopAnimation();
			} else if (action.equals(DialASong2.ACTION_ABORT)) {
				// Both exit buttons on the progress dialogs send ABORT; it stops both services and
				// closes this activity.
				stopService(new Intent(MainActivity.this, DialASong2.class));
				stopService(new Intent(MainActivity.this, SongManager.class));
				finish();
			} else if (action.equals(DialASong2.ACTION_PLIST_LOADED)) {
				hidePListLoading();
			} else if (action.equals(DialASong2.ACTION_HIDE_SONG_TITLE)) {
				Log.i("MainActivity::mBroadcast::onReceive", "Hiding song title");
				mSongTextView.setVisibility(View.INVISIBLE);
			} else if (action.equals(DialASong2.ACTION_NEW_SONG_AVAILABLE)) {
				mHaveNew = true;
				// The star stays until a release on Next clears mHaveNew.
				mNextImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_star));
			} else if (action.equals(DialASong2.ACTION_DOWNLOAD)) {
				// DOWNLOAD opens the song dialog; a later PLAYING or PREPARED dismisses it.
				showSongLoading();
			}
		}
	};

	/**
	 * Needed for the deprecated Display.getWidth/getHeight, AbsoluteLayout and two-argument
	 * setTextAppearance calls below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean offline;

		super.onCreate(savedInstanceState);

		// The id is generated before uuid reads it.
		SongDB.generateUuid(this);
		String deviceId = SongDB.uuid(this);

		Log.i("MainActivity::onCreate", "UUID IS " + deviceId);

		// Only logged; the screen size does not change the layout.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			Log.i("SCREEN LAYOUT", "NORMAL");
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			Log.i("SCREEN LAYOUT", "LARGE");
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			Log.i("SCREEN LAYOUT", "XLARGE");
		}
		mPressSource = BUTTONS.BUTTON_NONE;
		// Connectivity is sampled once here; the value goes to the service and decides the
		// playlist dialog and whether SongManager starts.
		offline = isOffline();

		mStore = new BitmapStore(this);
		Display display = getWindowManager().getDefaultDisplay();
		mHelper = new ButtonHelper(this, display.getWidth(), display.getHeight(),mStore);
		// Views are added back to front: background, tape, buttons, then the title text on top.
		AbsoluteLayout al = new AbsoluteLayout(this);
		mBGImageView = mHelper.createImageView(R.drawable.main_background, R.array.background_image_bounds);
		mBGImageView.setOnTouchListener(mOnTouch);
		mBGImageView.setLongClickable(true);
		al.addView(mBGImageView);
		mTapeImageView = mHelper.createAnimation(R.drawable.main_tape_spin, R.array.main_animation_image_bounds);
		// Hidden until startAnimation makes it visible.
		mTapeImageView.setVisibility(View.INVISIBLE);
		al.addView(mTapeImageView);
		mNextImageView = mHelper.createImageView(R.drawable.main_next, R.array.main_next_image_bounds);
		// Each alternate image of a button is cached at that button's bounds, so swapping bitmaps
		// keeps the button in place.
		mHelper.cacheImage(R.drawable.main_next_press, R.array.main_next_image_bounds);
		mHelper.cacheImage(R.drawable.main_star, R.array.main_next_image_bounds);
		mHelper.cacheImage(R.drawable.main_star_press, R.array.main_next_image_bounds);
		al.addView(mNextImageView);
		mGetImageView = mHelper.createImageView(R.drawable.main_get, R.array.main_get_image_bounds);
		mHelper.cacheImage(R.drawable.main_get_press, R.array.main_get_image_bounds);
		al.addView(mGetImageView);
		mPlayImageView = mHelper.createImageView(R.drawable.main_play, R.array.main_play_image_bounds);
		mHelper.cacheImage(R.drawable.main_play_press, R.array.main_play_image_bounds);
		mHelper.cacheImage(R.drawable.main_pause, R.array.main_play_image_bounds);
		mHelper.cacheImage(R.drawable.main_pause_press, R.array.main_play_image_bounds);
		al.addView(mPlayImageView);
		mURLImageView = mHelper.createImageView(R.drawable.main_url, R.array.main_url_image_bounds);
		mHelper.cacheImage(R.drawable.main_url_press, R.array.main_url_image_bounds);
		al.addView(mURLImageView);
		mQImageView = mHelper.createImageView(R.drawable.main_qmark, R.array.main_qmark_image_bounds);
		mHelper.cacheImage(R.drawable.main_qmark_press, R.array.main_qmark_image_bounds);
		al.addView(mQImageView);
		// The title view covers the whole background bounds; its width and height drive the sizing
		// in displaySongTitle.
		mSongTextView = mHelper.createTextView(R.array.background_image_bounds);
		mSongTextView.setBackgroundColor(getResources().getColor(R.color.TEXT_BACKGROUND));
		mSongTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		mSongTextView.setTextAppearance(this, R.style.boldText);
		mSongTextView.setTextColor(Color.WHITE);

		mSongTextView.setSingleLine(false);

		mSongTextView.setVisibility(View.INVISIBLE);
		al.addView(mSongTextView);

		setContentView(al);

		mNextRect = mHelper.buttonBounds(R.array.main_next_bounds, 0.0f);
		mGetRect = mHelper.buttonBounds(R.array.main_get_bounds, 0.0f);
		mPlayRect = mHelper.buttonBounds(R.array.main_play_bounds, 0.0f);
		mURLRect = mHelper.buttonBounds(R.array.main_url_bounds, 0.0f);
		mQRect = mHelper.buttonBounds(R.array.main_qmark_bounds, 0.0f);

		// The pause icon is restored when the service is already playing, for example when the
		// activity is created again while music continues.
		if (DialASong2.isPlaying() == true) {
			mPlayImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.main_pause));
		}
		if (!offline) {
			// Shown only when online; a PLIST_LOADED broadcast dismisses it.
			showPListLoading();
		}
		Intent i = new Intent(this, DialASong2.class); // Always launch the
														// player service
		i.putExtra(DialASong2.EXTRA_OFFLINE, offline);
		startService(i);

		if (!offline) { // Only start the song manager when you're online
			i = new Intent(this, SongManager.class);
			startService(i);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The services keep running while playing, so music continues after this activity is
		// destroyed.
		if (DialASong2.isPlaying() == false) {
			Log.i("MainActivity::onDestroy", "Stopping services");
			stopService(new Intent(this, DialASong2.class));
			stopService(new Intent(this, SongManager.class));			
		}
		// Dismissed here so the progress dialogs are not left on a destroyed window.
		hidePListLoading();
		hideSongLoading();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Lists every action that mBroadcast handles.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DialASong2.ACTION_PLAYING);
		intentFilter.addAction(DialASong2.ACTION_PAUSED);
		intentFilter.addAction(DialASong2.ACTION_PREPARED);
		intentFilter.addAction(DialASong2.ACTION_ABORT);
		intentFilter.addAction(DialASong2.ACTION_PLIST_LOADED);
		intentFilter.addAction(DialASong2.ACTION_HIDE_SONG_TITLE);
		intentFilter.addAction(DialASong2.ACTION_NEW_SONG_AVAILABLE);
		intentFilter.addAction(DialASong2.ACTION_DOWNLOAD);
		registerReceiver(mBroadcast, intentFilter);
		// Hide broadcasts sent while paused are missed, so the title is cleared on each resume.
		mSongTextView.setVisibility(View.INVISIBLE);
		Log.i("MainActivity::onResume", "RESUME");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus == true) {
			if (DialASong2.isPlaying()) {
				// The animation is restarted when focus returns, because it is stopped only by
				// PAUSED, Q or not started while paused.
				startAnimation();
			}
		}
		// This check runs when focus is gained, not when the dialog takes it; with no network and
		// no local recordings the only way out is to finish the activity.
		if (hasFocus == true && isOffline()) { // No connection - have local?
			SongDB db = new SongDB(this);
			// hasLocal decides whether stored recordings let the app run without a network.
			if (db.hasLocal() == false) { // No local recordings - inform the
											// user that we can't proceed
				AlertDialog ad = new AlertDialog.Builder(this).create();
				ad.setCancelable(false);
				ad.setMessage(getResources().getText(R.string.connection_required));
				ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MainActivity.this.finish();
					}
				});

				ad.show(); // Display the dialog
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume.
		unregisterReceiver(mBroadcast);
		Log.i("MainActivity::onPause", "Received pause.");
	}

	private void showSongLoading() {
		Resources res = getResources();

		CharSequence title = res.getText(R.string.loading_title), msg = res.getText(R.string.download_song);
		mSongLoader = new ProgressDialog(this);
		mSongLoader.setTitle(title);
		mSongLoader.setMessage(msg);
		// Not cancelable, so the back key cannot close it; only the Exit button or a PLAYING or
		// PREPARED broadcast ends it.
		mSongLoader.setCancelable(false);

		// Provide for the option to exit while the song is loading; the
		// button aborts the whole application
		mSongLoader.setButton(ProgressDialog.BUTTON_NEGATIVE, res.getText(R.string.exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i("mSongLoader::onClick", "Loading cancelled - shutting it all down");
						dialog.dismiss();
						sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
					}
				});

		mSongLoader.show();
	}

	private void hideSongLoading() {
		// Does nothing when no dialog is showing, so the receiver and onDestroy can both call it.
		if (mSongLoader != null) {
			mSongLoader.dismiss();
			mSongLoader = null;
		}
	}

	private void showPListLoading() {
		Resources res = getResources();

		CharSequence title = res.getText(R.string.loading_title), msg = res.getText(R.string.dowload_playlist);
		mPListLoader = new ProgressDialog(this);
		mPListLoader.setTitle(title);
		mPListLoader.setMessage(msg);
		mPListLoader.setCancelable(false);

		// Provide for the option to exit while the playlist is loading; the
		// button aborts the whole application
		mPListLoader.setButton(ProgressDialog.BUTTON_NEGATIVE, res.getText(R.string.exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i("mPListLoader::onClick", "Loading cancelled - shutting it all down");
						dialog.dismiss();
						sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
					}
				});

		mPListLoader.show();
	}

	private void hidePListLoading() {
		if (mPListLoader != null) {
			mPListLoader.dismiss();
			mPListLoader = null;
		}
	}

	private void startAnimation() {
		// Assumes the tape view holds an AnimationDrawable, as made by createAnimation in
		// onCreate.
		AnimationDrawable anim = (AnimationDrawable) mTapeImageView.getDrawable();

		anim.start();
		mTapeImageView.setVisibility(View.VISIBLE);
	}

	private void stopAnimation() {
		AnimationDrawable anim = (AnimationDrawable) mTapeImageView.getDrawable();

		mTapeImageView.setVisibility(View.INVISIBLE);
		anim.stop();
	}

	public boolean isOffline() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// Offline means there is no active network, or there is one but it is not connected.
		if ((networkInfo == null) || (networkInfo.isConnected() == false)) {
			return true;
		} else {
			return false;
		}
	}

	private void displaySongTitle(int id) {
		float textSize, totalHeight;
		Song s = SongDB.getSong(MainActivity.this, id);
		String title = s.name().toUpperCase(Locale.US);

		boolean resize;
		
		/*
		 * Arrange the title so that no word is split across lines. The text
		 * is broken with breakText() and only whitespace is accepted as a
		 * line break; the text size is reduced until that works and the
		 * lines fit the view.
		 */
		
		mSongTextView.setText(title);
		// The starting size is one fifth of the view height in pixels, e.g. 300 px high gives 60
		// px text; each failed try below lowers it by 1 px.
		textSize = mSongTextView.getHeight()/5;
		
		for (;;) {
			int num_lines = 0, broke, offset = 0, ws_pos;
			String break_str;

			mSongTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			TextPaint tp = mSongTextView.getPaint();

			resize = false;
			
			do {
				// breakText returns how many characters from offset fit in the view width at the
				// current size.
				broke = tp.breakText(title, offset, title.length(), true, mSongTextView.getWidth(), null);
				num_lines++;
				
				break_str = title.substring(offset, offset + broke);
				
				/*
				 * The last whitespace in the measured part is where the line breaks
				 */
				ws_pos = -1;
				for (int charIndex = 0; charIndex < break_str.length(); charIndex++) {
					if (Character.isWhitespace(break_str.charAt(charIndex))) {
						ws_pos = charIndex; 
					}
				}
				// Example: "HELLO WORLD" with 8 characters fitting gives "HELLO WO"; the space at
				// 5 moves offset to 6; "WORLD" then fits to the end with no space, so offset
				// reaches 11 and the loop ends after 2 lines. A single word wider than the view
				// leaves no space before the end, so the size must shrink.
				if (ws_pos < 0) { // No white space found - bad news
					/*
					 * Either this is the last line with 1 word or it was word broken
					 * so we'll have to step back and nudge this string down
					 */
					if (broke + offset < title.length()) {
						resize = true;
						break;
					} else {
						offset += broke;
					}
				} else {
					// The line ends at the last whitespace; the next line starts after it.
					offset += ws_pos + 1;
				}
				
			} while (offset < title.length());

			if (resize == true) {
				// The whole layout pass is redone at the smaller size.
				textSize -= 1.0f;
				continue;
			}
			// The lines must fill less than three quarters of the view: with a 300 px view and 70
			// px lines, 3 lines (210) fit but 4 (280) do not.
			totalHeight = (num_lines * mSongTextView.getLineHeight());
			if (totalHeight < 0.75 * mSongTextView.getHeight()) {
				mSongTextView.setVisibility(View.VISIBLE);

				// A new timer starts only if none is running; while one is alive, the title still
				// hides at the older deadline.
				if (mSongTextDisplayThread == null || mSongTextDisplayThread.isAlive() == false) {
					mSongTextDisplayThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// An interrupt lands in the empty catch and falls through, so the
								// hide broadcast is sent either way.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}
							// The thread does not touch the view; the broadcast is handled by
							// mBroadcast, which hides the title.
							MainActivity.this.sendBroadcast(new Intent(DialASong2.ACTION_HIDE_SONG_TITLE));
						}
					});
					mSongTextDisplayThread.start();
				}
				break;
			} else {
				textSize -= 1.0f;
			}
		}
	}
}
