/*
 * Runs in the background to turn one bitmap into a small blurred backdrop shaped like the screen.
 * The input is shrunk to at most 120 times the display density in pixels wide, keeping its aspect
 * ratio. The centred slice matching the screen's width-to-height ratio is then cut out and passed
 * to ViewUtil.getFastblurBitmap with 25. AsyncTask delivers the result to onPostExecute.
 */
package com.elvimex.playbook.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

public class FastBlurTask extends AsyncTask<Bitmap, Void, Bitmap>{
	private Activity mActivity;
	public FastBlurTask(Activity activity) {
		mActivity = activity;
	}

	@Override
	protected Bitmap doInBackground(Bitmap... params) {
		Bitmap bitmap = params[0];
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int bitmapW = bitmap.getWidth();
		int bitmapH = bitmap.getHeight();
		
		float factorScreen = width*1.0f/height;
		float factorImage = bitmapW*1.0f/bitmapH;
		float maxWidth = 120*dm.density;
		// Only wider images are shrunk; narrower ones keep their size.
		if(bitmapW > maxWidth){
			bitmapW = (int) maxWidth;
			bitmapH = Math.round(bitmapW/factorImage);
		}
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmapW, bitmapH, false);
		
		
		Bitmap fastblurBitmap;
		// An image wider than the screen ratio loses its sides. For a 1080x1920 screen (0.5625) at
		// density 3 and a 400x300 image, the limit is 360, so the image scales to 360x270; needW =
		// round(270 × 0.5625) = 152 and x = round(208 / 2) = 104.
		if(factorImage > factorScreen){
			int needW = Math.round(bitmapH*factorScreen);
			int x = Math.round((bitmapW - needW)/2.0f);
			Bitmap newBitmap = Bitmap.createBitmap(scaledBitmap, x, 0, needW, bitmapH);
			fastblurBitmap = ViewUtil.getFastblurBitmap(mActivity, newBitmap, 25);
		}else{
			// An image that is not wider than the screen ratio loses equal strips from top and
			// bottom instead.
			int needH = Math.round(bitmapW/factorScreen);
			int y = Math.round((bitmapH - needH)/2.0f);
			Bitmap newBitmap = Bitmap.createBitmap(scaledBitmap, 0, y, bitmapW, needH);
			fastblurBitmap = ViewUtil.getFastblurBitmap(mActivity, newBitmap, 25);
		}
		
		return fastblurBitmap;
	}
}
