/*
 * Callback that hands an implementer a new Bitmap together with an activity.
 */
package com.pelbefen.interfaces;

import android.app.Activity;
import android.graphics.Bitmap;

public interface IUpdateImage {
	public void updateImageBitmap(Activity activity, Bitmap image);
}
