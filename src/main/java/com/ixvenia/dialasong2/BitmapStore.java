package com.ixvenia.dialasong2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

/**
 * Keeps the button art decoded and scaled to its button's size, by drawable resource id, so that
 * a press swaps in a bitmap that is ready and of the same size.
 */
public class BitmapStore {

	private Context mContext;
	private SparseArray<Bitmap> mBitmaps = new SparseArray<Bitmap>();

	public BitmapStore(Context context) {
		mContext = context;
	}

	public Bitmap loadBitmap(int resId, int width, int height) {
		Bitmap decoded = BitmapFactory.decodeResource(mContext.getResources(), resId);
		// Scaled to the exact button size, so a pressed and a released image are the same size.
		// Loading the same resId again replaces the stored bitmap.
		Bitmap bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
		mBitmaps.put(resId, bitmap);
		return bitmap;
	}

	/**
	 * Gives null for a resId that was never loaded.
	 */
	public Bitmap fetchBitmap(int resId) {
		return mBitmaps.get(resId);
	}
}
