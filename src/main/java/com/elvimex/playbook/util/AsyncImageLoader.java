package com.elvimex.playbook.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.elvimex.playbook.model.BookInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads book covers off the main thread, from the book's local cover file or else its cover URL,
 * and keeps them by book id.
 */
public class AsyncImageLoader {

    public interface ImageCallback {
        void imageLoaded(Drawable imageDrawable, Object tag);
    }

    private final Context mContext;
    private final Map<Integer, SoftReference<Drawable>> mCache = new HashMap<>();

    public AsyncImageLoader(Context context) {
        mContext = context;
    }

    /**
     * Returns a cached cover at once, or null and hands the cover to the callback later with the
     * book as tag. width is the width the cover is shown at; larger images are decoded smaller.
     */
    public Drawable loadDrawable(final BookInfo book, final int width, final ImageCallback callback) {
        SoftReference<Drawable> cached = mCache.get(book.getId());
        if (cached != null && cached.get() != null) {
            return cached.get();
        }
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                String path = book.getCoverPath();
                if (path == null || !new File(path).exists()) {
                    String url = book.getCoverUrl();
                    if (url == null) {
                        return null;
                    }
                    // Downloaded covers stay in the cache folder, so a later load reads them from
                    // there.
                    File cached = new File(mContext.getCacheDir(), Utils.md5(url));
                    path = cached.getAbsolutePath();
                    if (!cached.exists()) {
                        InputStream in = HttpHelper.getInputStreamFromURL(url);
                        if (in == null) {
                            return null;
                        }
                        try {
                            FileUtil.saveFile(path, in);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cached.delete();
                            return null;
                        }
                    }
                }
                Bitmap bitmap = decode(path, width);
                return bitmap != null ? new BitmapDrawable(mContext.getResources(), bitmap) : null;
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                if (drawable != null) {
                    mCache.put(book.getId(), new SoftReference<>(drawable));
                }
                callback.imageLoaded(drawable, book);
            }
        }.execute();
        return null;
    }

    private static Bitmap decode(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (width > 0 && options.outWidth / (sample * 2) >= width) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
