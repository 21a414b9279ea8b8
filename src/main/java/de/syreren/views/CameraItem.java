/*
 * Pairs a photo URI with a bitmap, both set in the constructor and returned unchanged by the
 * getters.
 */
package de.syreren.views;

import android.graphics.Bitmap;
import android.net.Uri;

public class CameraItem {

	private Uri mPhotouri = null;
	private Bitmap mBm = null;

	public CameraItem(Uri photouri, Bitmap bm) {
		mPhotouri = photouri;
		mBm = bm;
	}

	public Bitmap getBitMap() {
		return mBm;
	}

	public Uri getPhotoUri() {
		return mPhotouri;
	}

}
