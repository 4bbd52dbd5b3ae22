/*
 * Maps button rectangles, stored as resource int arrays in background-image coordinates, onto the
 * screen and builds views placed at them in an AbsoluteLayout. The constructor derives one scale
 * from screen height over background height and centres the scaled background horizontally.
 * buttonBounds applies that scale and offset, and the view factories use its result. When a
 * BitmapStore is given, images are loaded through it at the button's pixel size.
 */
package com.ixvenia.dialasong2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ButtonHelper {

	private Context mContext;
	private BitmapStore mStore;
	private float mLeft, mScale;

	public ButtonHelper(Context context, int screenWidth, int screenHeight) {
		this(context, screenWidth, screenHeight, null);
	}

	public ButtonHelper(Context context, int screenWidth, int screenHeight,
			BitmapStore store) {
		mContext = context;
		mStore = store;
		Resources res = mContext.getResources();
		float bg_height = res.getInteger(R.integer.background_height);
		float bg_width = res.getInteger(R.integer.background_width);
		// The scale fits the height only. For example, a background of 800x480 on a 1280x720
		// screen gives scale 1.5 and left (1280-1200)/2 = 40; a narrower screen makes left
		// negative.
		mScale = screenHeight / bg_height;
		mLeft = (screenWidth - mScale * bg_width) / 2.0f;
	}

	public float left() {
		return mLeft;
	}

	public float scale() {
		return mScale;
	}

	public RectF buttonBounds(int resId, float left) {
		RectF buttonBounds = null;
		Resources res = mContext.getResources();
		// The array is read as left, top, right, bottom; with fewer than four entries the result
		// is null, and every caller here uses it directly.
		int[] buttonDims = res.getIntArray(resId);
		if (buttonDims.length < 4) {
			Log.e("ButtonHelper::buttonBounds",
					"Resource array has length less than four");
		} else {
			float width = buttonDims[2] - buttonDims[0];
			// Only x gets the offset. For example, dims {10,20,110,70} at scale 1.5 and left 40
			// give left 55, right 205, top 30, bottom 105.
			float buttonScaledLeft = left + mScale * buttonDims[0];
			float buttonScaledRight = buttonScaledLeft + mScale * width;
			float buttonScaledTop = mScale * buttonDims[1];
			float buttonScaledBottom = mScale * buttonDims[3];
			buttonBounds = new RectF(buttonScaledLeft, buttonScaledTop,
					buttonScaledRight, buttonScaledBottom);
		}
		return buttonBounds;
	}

	public RectF buttonBounds(int resId) {
		return buttonBounds(resId, mLeft);
	}

	public ImageView createImageView(int imageId, int boundsId) {
		RectF buttonBounds = buttonBounds(boundsId);
		// The int casts truncate, so position and size can each lose under one pixel.
		int x = (int) buttonBounds.left;
		int y = (int) buttonBounds.top;
		int width = (int) buttonBounds.width();
		int height = (int) buttonBounds.height();
		AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(
				width, height, x, y);
		ImageView view = new ImageView(mContext);
		view.setLayoutParams(param);
		if (mStore == null) {
			view.setImageResource(imageId);
		} else {
			Bitmap bitmap = mStore.loadBitmap(imageId, width, height);
			view.setImageBitmap(bitmap);
		}
		return view;
	}

	/**
	 * Unlike createImageView, this never goes through the store.
	 */
	public ImageView createAnimation(int drawableId, int boundsId) {
		RectF buttonBounds = buttonBounds(boundsId);
		int x = (int) buttonBounds.left;
		int y = (int) buttonBounds.top;
		int width = (int) buttonBounds.width();
		int height = (int) buttonBounds.height();
		AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(
				width, height, x, y);
		ImageView view = new ImageView(mContext);
		view.setLayoutParams(param);
		view.setImageResource(drawableId);
		return view;
	}

	/**
	 * Requests the bitmap at the same size createImageView will use.
	 */
	public boolean cacheImage(int imageId, int boundsId) {
		if (mStore == null) {
			return false;
		} else {
			RectF rect = buttonBounds(boundsId);
			int width = (int) rect.width();
			int height = (int) rect.height();
			mStore.loadBitmap(imageId, width, height);
			return true;
		}
	}

	public TextView createTextView(int boundsId) {
		RectF buttonBounds = buttonBounds(boundsId);
		AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(
				(int) buttonBounds.width(), (int) buttonBounds.height(),
				(int) buttonBounds.left, (int) buttonBounds.top);
		TextView view = new TextView(mContext);
		view.setLayoutParams(param);
		return view;
	}
}
