/*
 * Shows a screen of seven image buttons drawn over a background image: six open an outside link, a
 * podcast feed or an email draft, and one closes the screen. onCreate turns resource arrays into
 * touch rectangles and image views through a ButtonHelper built from the display size and a shared
 * BitmapStore, then places every view in an absolute layout. Only the background view gets the
 * touch listener. On a down event the listener records which rectangle was hit and shows that
 * button's pressed artwork. On the up event it restores the normal artwork and fires the action
 * only if the finger is still inside the same rectangle.
 */
package com.ixvenia.dialasong2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.util.List;

public class LinksActivity extends Activity {
	
	/**
	 * Names the button that received the last ACTION_DOWN; BUTTON_NONE means the down landed
	 * outside every rectangle, so the matching up restores nothing and launches nothing.
	 */
	private enum BUTTONS {
		BUTTON_TWITTER,
		BUTTON_FACEBOOK,
		BUTTON_PODCAST,
		BUTTON_GOOGLE,
		BUTTON_BLOG,
		BUTTON_EMAIL,
		BUTTON_BACK,
		BUTTON_NONE,
	};
	
	ButtonHelper mHelper;
	
	/**
	 * Touch rectangles compared against MotionEvent x/y in the background view's coordinates; they
	 * are filled in onCreate, which must run before the listener can see any event.
	 */
	private RectF mTwitterBounds;
	private RectF mFacebookBounds;
	private RectF mPodcastBounds;
	private RectF mGoogleBounds;
	private RectF mBlogBounds;
	private RectF mEmailBounds;
	private RectF mBackBounds;
	
	private ImageView mTwitterImageView;
	private ImageView mFacebookImageView;
	private ImageView mPodcastImageView;
	private ImageView mGoogleImageView;
	private ImageView mBlogImageView;
	private ImageView mEmailImageView;
	private ImageView mBackImageView;
	private ImageView mBGImageView;
	
	/**
	 * Carries state from the down event to the up event of one gesture; onCreate sets it to
	 * BUTTON_NONE, so an up with no earlier down matches no case.
	 */
	private BUTTONS mPressSource;
	
	BitmapStore mStore;
	
	private View.OnTouchListener mOnTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			
			float x, y;
			
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				x = ev.getX();
				y = ev.getY();
				mPressSource = BUTTONS.BUTTON_NONE;
				
				// Rectangles are tested in this fixed order, so if two overlap the first one
				// listed wins. ACTION_MOVE and other actions fall through both branches untouched.
				if (mTwitterBounds.contains(x, y)) {
					mPressSource = BUTTONS.BUTTON_TWITTER;
					mTwitterImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_twitter_press));
				} else if (mFacebookBounds.contains(x, y)) {
					mPressSource = BUTTONS.BUTTON_FACEBOOK;
					mFacebookImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_facebook_press));
				} else if (mPodcastBounds.contains(x, y)) {
					mPressSource = BUTTONS.BUTTON_PODCAST;
					mPodcastImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_podcast_press));
				} else if (mGoogleBounds.contains(x,y)) {
					mPressSource = BUTTONS.BUTTON_GOOGLE;
					mGoogleImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_google_press));
				} else if (mBlogBounds.contains(x,y)) {
					mPressSource = BUTTONS.BUTTON_BLOG;
					mBlogImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_blog_press));
				} else if (mEmailBounds.contains(x,y)) {
					mPressSource = BUTTONS.BUTTON_EMAIL;
					mEmailImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_email_press));
				} else if (mBackBounds.contains(x,y)) {
					mPressSource = BUTTONS.BUTTON_BACK;
					mBackImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_arrow_press));
				}
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				x = ev.getX();
				y = ev.getY();
				
				// Resets only the artwork of the button that received the down event, so it
				// returns to its normal image even when the finger is lifted outside it.
				// A down outside every button sets BUTTON_NONE, so nothing is reset or fired.
				switch (mPressSource) {
				case BUTTON_TWITTER:
					mTwitterImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_twitter));
					break;
				case BUTTON_FACEBOOK:
					mFacebookImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_facebook));
					break;
				case BUTTON_PODCAST:
					mPodcastImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_podcast));
					break;
				case BUTTON_GOOGLE:
					mGoogleImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_google));
					break;
				case BUTTON_BLOG:
					mBlogImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_blog));
					break;
				case BUTTON_EMAIL:
					mEmailImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_email));
					break;
				case BUTTON_BACK:
					mBackImageView.setImageBitmap(mStore.fetchBitmap(R.drawable.url_arrow));
					break;
				}
				
				// Each action needs both the up point inside the rectangle and the same button
				// recorded at down. For example, a down on Twitter, a slide onto Facebook and a
				// lift there restores the Twitter artwork, but the Facebook test fails on
				// mPressSource, so nothing launches.
				if (mTwitterBounds.contains(x, y)&&(mPressSource==BUTTONS.BUTTON_TWITTER)) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(getResources().getString(R.string.twitter_uri)));
					startActivity(i);
				} else if (mFacebookBounds.contains(x, y)&&(mPressSource==BUTTONS.BUTTON_FACEBOOK)) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(getResources().getString(R.string.facebook_uri)));
					startActivity(i);
				} else if (mPodcastBounds.contains(x, y)&&(mPressSource==BUTTONS.BUTTON_PODCAST)) {
					
					// hasPackage becomes true when any activity that can view podcast_uri has a
					// package name containing "pod" or "rss". Otherwise the three-choice dialog
					// below is shown instead of launching.
					boolean hasPackage = false;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getResources().getString(R.string.podcast_uri)));
					// Flags 0 list every activity that resolves the view intent; an empty list
					// leaves hasPackage false and leads to the dialog.
					List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
					for (ResolveInfo r : resInfo) {
						ActivityInfo a = r.activityInfo;
						if ((a.packageName.contains("pod"))||(a.packageName.contains("rss"))) {
							hasPackage = true;
						}
					}
					
					if (hasPackage) {
						startActivity(intent);
					}else{
						
						Resources r = getResources();
						AlertDialog ad = new AlertDialog.Builder(LinksActivity.this).create();
						// Not cancelable, so the back key and outside touches do not dismiss it;
						// the user must press one of the three buttons.
						ad.setCancelable(false);
						ad.setMessage(r.getText(R.string.podcast_improbable));
						ad.setButton(AlertDialog.BUTTON_POSITIVE, r.getText(R.string.podcast_play_store), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								// The market: scheme asks the store app for a podcast search; if
								// nothing handles it, the exception is caught and only printed.
								i.setData(Uri.parse("market://search?q=podcast"));
								try {
									startActivity(i);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						});
						ad.setButton(AlertDialog.BUTTON_NEUTRAL, r.getText(R.string.podcast_continue), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								// Opens the same podcast URI anyway with whatever handler exists,
								// ignoring the package-name check.
								i.setData(Uri.parse(getResources().getString(R.string.podcast_uri)));
								try {
									startActivity(i);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						});
						ad.setButton(AlertDialog.BUTTON_NEGATIVE, r.getText(R.string.podcast_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						ad.show();
						
					}
				} else if (mGoogleBounds.contains(x, y)&&(mPressSource==BUTTONS.BUTTON_GOOGLE)) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(getResources().getString(R.string.google_uri)));
					startActivity(i);					
				} else if (mBlogBounds.contains(x, y)&&(mPressSource==BUTTONS.BUTTON_BLOG)) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(getResources().getString(R.string.blog_uri)));
					startActivity(i);					
				} else if (mEmailBounds.contains(x, y)&&(mPressSource==BUTTONS.BUTTON_EMAIL)) {
					Resources res = getResources();
					Intent i = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type narrows the handlers to apps that accept email;
					// EXTRA_EMAIL must be a String array, here holding a single address.
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL  , new String[] {res.getString(R.string.email_address)});
					i.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.email_subject));
					i.putExtra(Intent.EXTRA_TEXT   , res.getString(R.string.email_body));
					
					// ACTION_SEND with no mail client installed throws ActivityNotFoundException;
					// it is caught here and shown as a message instead of crashing. Of the other
					// startActivity calls, only the podcast dialog's are guarded, without a message.
					try {
						startActivity(i);
					} catch (ActivityNotFoundException ex) {
						
						AlertDialog ad = new AlertDialog.Builder(LinksActivity.this).create();
				        ad.setCancelable(false);
				        ad.setMessage(getResources().getText(R.string.email_error));
				        ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss(); } });
				        ad.show();
						
					}
					
				} else if (mBackBounds.contains(x, y)&&(mPressSource==BUTTONS.BUTTON_BACK)) {
					// Closes this activity, returning to whatever activity is below it in the
					// task.
					finish();
				}
				
			}
			// Returning false lets the view's own onTouchEvent run as well. Because the background
			// is long-clickable, that handler consumes the down, so the view keeps receiving the
			// rest of the gesture, including the up this listener needs.
			return false;
		}};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPressSource = BUTTONS.BUTTON_NONE;
		mStore = new BitmapStore(this);
		
		Display display = getWindowManager().getDefaultDisplay();
		// The display width and height go to ButtonHelper together with the store. All rectangles
		// and image views below come from this one helper.
		mHelper = new ButtonHelper(this, display.getWidth(), display.getHeight(), mStore);

		// All seven rectangles use the same 0.f second argument, so they are built alike.
		mTwitterBounds = mHelper.buttonBounds(R.array.url_twitter_bounds, 0.f);
		mFacebookBounds = mHelper.buttonBounds(R.array.url_facebook_bounds, 0.f);
		mPodcastBounds = mHelper.buttonBounds(R.array.url_podcast_bounds, 0.f);
		mGoogleBounds = mHelper.buttonBounds(R.array.url_google_bounds, 0.f);
		mBlogBounds = mHelper.buttonBounds(R.array.url_blog_bounds, 0.f);
		mEmailBounds = mHelper.buttonBounds(R.array.url_email_bounds, 0.f);
		mBackBounds = mHelper.buttonBounds(R.array.url_arrow_bounds, 0.f);

        AbsoluteLayout layout = new AbsoluteLayout(this);

        // The background is created and added first, so it is drawn beneath every button view.
        mBGImageView = mHelper.createImageView(R.drawable.url_background, R.array.background_image_bounds);
        // The button image views get no listener and are not made clickable. A touch on one of
        // them is not consumed, so the layout passes it on to the background, which is why all hit
        // testing happens here against the stored rectangles.
        mBGImageView.setOnTouchListener(mOnTouch);
        mBGImageView.setLongClickable(true);
        layout.addView(mBGImageView);

		mTwitterImageView = mHelper.createImageView(R.drawable.url_twitter, R.array.url_twitter_image_bounds);
		// The pressed image is passed with the same image-bounds array as the normal one, so the
		// swap in onTouch shows it in the same place and at the same size.
		mHelper.cacheImage(R.drawable.url_twitter_press, R.array.url_twitter_image_bounds);
		layout.addView(mTwitterImageView);

		mFacebookImageView = mHelper.createImageView(R.drawable.url_facebook, R.array.url_facebook_image_bounds);
		mHelper.cacheImage(R.drawable.url_facebook_press, R.array.url_facebook_image_bounds);
		layout.addView(mFacebookImageView);

		mPodcastImageView = mHelper.createImageView(R.drawable.url_podcast, R.array.url_podcast_image_bounds);
		mHelper.cacheImage(R.drawable.url_podcast_press, R.array.url_podcast_image_bounds);
		layout.addView(mPodcastImageView);

		mGoogleImageView = mHelper.createImageView(R.drawable.url_google, R.array.url_google_image_bounds);
		mHelper.cacheImage(R.drawable.url_google_press, R.array.url_google_image_bounds);
		layout.addView(mGoogleImageView);

		mBlogImageView = mHelper.createImageView(R.drawable.url_blog, R.array.url_blog_image_bounds);
		mHelper.cacheImage(R.drawable.url_blog_press, R.array.url_blog_image_bounds);
		layout.addView(mBlogImageView);

		mEmailImageView = mHelper.createImageView(R.drawable.url_email, R.array.url_email_image_bounds);
		mHelper.cacheImage(R.drawable.url_email_press, R.array.url_email_image_bounds);
		layout.addView(mEmailImageView);
		
		mBackImageView = mHelper.createImageView(R.drawable.url_arrow, R.array.url_arrow_image_bounds);
		mHelper.cacheImage(R.drawable.url_arrow_press, R.array.url_arrow_image_bounds);
		layout.addView(mBackImageView);

        // The layout becomes the content view only after all eight children are added.
        setContentView(layout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_links, menu);
		return true;
	}

}
