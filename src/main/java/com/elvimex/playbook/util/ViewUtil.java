package com.elvimex.playbook.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image sizing and bitmap helpers for the screens.
 */
public class ViewUtil {

    /**
     * Shows the drawable at the view's fixed width, with the height that keeps its aspect ratio.
     */
    public static void scaleFixWidthImage(ImageView view, Drawable drawable) {
        scaleImage(view, drawable, true);
    }

    /**
     * Shows the drawable at the view's fixed height, with the width that keeps its aspect ratio.
     */
    public static void scaleFixHeightImage(ImageView view, Drawable drawable) {
        scaleImage(view, drawable, false);
    }

    private static void scaleImage(ImageView view, Drawable drawable, boolean fixWidth) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w > 0 && h > 0) {
            if (fixWidth && lp.width > 0) {
                lp.height = lp.width * h / w;
            } else if (!fixWidth && lp.height > 0) {
                lp.width = lp.height * w / h;
            }
            view.setLayoutParams(lp);
        }
        view.setImageDrawable(drawable);
    }

    /**
     * The largest centred circle of the bitmap, scaled to width x height; 0 keeps the bitmap's own
     * size.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap, int width, int height) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int outW = width > 0 ? width : size;
        int outH = height > 0 ? height : size;
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);
        Bitmap scaled = Bitmap.createScaledBitmap(square, outW, outH, true);
        Bitmap output = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawOval(0, 0, outW, outH, paint);
        return output;
    }

    /**
     * The drawable of an asset URL, or null when it can't be read.
     */
    public static Drawable loadImageFromUrl(Context context, String url) {
        try (InputStream in = Utils.open(url, context)) {
            return Drawable.createFromStream(in, url);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * A box blur of the given radius, run twice across and down.
     */
    public static Bitmap getFastblurBitmap(Activity activity, Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            pixels = blurLines(pixels, w, h, radius, 1, w);
            pixels = blurLines(pixels, h, w, radius, w, 1);
        }
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, w, 0, 0, w, h);
        return output;
    }

    /**
     * Averages each pixel with its neighbours along lines of the given length; step moves along a
     * line and lineStep from one line to the next.
     */
    private static int[] blurLines(int[] in, int length, int lines, int radius, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
