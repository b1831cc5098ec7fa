/*
 * Captures an activity's window as a bitmap and saves a bitmap to the external MediaStore image
 * collection. captureScreenshot renders the decor view through its drawing cache and crops off the
 * status-bar height. SaveScreenshotTask saves on an AsyncTask worker thread: it inserts an image
 * row, writes the JPEG into it, and adds a micro thumbnail derived from the platform's mini
 * thumbnail. On the main thread it then hands the resulting Uri, or null on any failure, to the
 * optional SaveCallback.
 */
package com.opera.max.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class ScreenshotUtils {
    /**
     * The top edge of the window's visible display frame is used as the status-bar height to crop.
     */
    private static int getStatusBarHeight(View view) {
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Draws the source shifted up by offset into a smaller bitmap: with a 1080x1920 source and
     * offset 63 the result is 1080x1857 holding source rows 63 to 1919. An offset at or above the
     * source height gives a non-positive height, which createBitmap rejects.
     */
    private static Bitmap cropTop(Bitmap source, int offset) {
        Bitmap bm = Bitmap.createBitmap(source.getWidth(), source.getHeight() - offset, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawBitmap(source, 0, -offset, new Paint());
        return bm;
    }

    public static Bitmap captureScreenshot(Activity activity) {
        View contentView = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (contentView != null) {
            // The cache is enabled only for this capture and turned off in finally; cropTop copies
            // into a new bitmap, so the result does not depend on the cache after that. Any
            // exception, or a null cache, yields null.
            contentView.setDrawingCacheEnabled(true);
            try {
                Bitmap bitmap = contentView.getDrawingCache();
                if (bitmap != null) {
                    return cropTop(bitmap, getStatusBarHeight(contentView));
                }
            } catch (Exception e) {
            } finally {
                contentView.setDrawingCacheEnabled(false);
            }
        }
        return null;
    }

    public interface SaveCallback {
        public void onScreenshotSaved(Uri uri);
    }

    public static class SaveScreenshotTask extends AsyncTask<Void, Void, Uri> {

        private final ContentResolver contentResolver;
        private final SaveCallback callback;
        private final Bitmap bitmap;

        protected Uri doInBackground(Void... args) {
            return saveScreenshot(args);
        }

        protected void onPostExecute(Uri result) {
            deliverResult(result);
        }

        public SaveScreenshotTask(Context context, Bitmap bitmap, SaveCallback callback) {
            this.callback = callback;
            contentResolver = context.getContentResolver();
            this.bitmap = bitmap;
        }

        private final Bitmap createThumbnail(Bitmap source, long imageId, float width, float height, int kind) {

            Matrix matrix = new Matrix();
            // Scales each axis independently, so a 512x384 source at 50x50 gets factors 50/512 and
            // 50/384 and the aspect ratio is not kept.
            matrix.setScale(width / source.getWidth(), height / source.getHeight());
            Bitmap thumb = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

            ContentValues values = new ContentValues(4);
            values.put(MediaStore.Images.Thumbnails.KIND, kind);
            values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int)imageId);
            values.put(MediaStore.Images.Thumbnails.HEIGHT, thumb.getHeight());
            values.put(MediaStore.Images.Thumbnails.WIDTH, thumb.getWidth());

            Uri uri = contentResolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);

            try {
                OutputStream thumbOut = contentResolver.openOutputStream(uri);
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
                thumbOut.close();
            } catch (FileNotFoundException ex) {
                thumb = null;
            } catch (IOException ex) {
                thumb = null;
            }

            return thumb;
        }

        private Uri saveToGallery(Bitmap bitmap, String name) {
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.DESCRIPTION, "");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            Uri uri = null;

            try {
                uri = contentResolver.insert(MediaStore.Images.Media.getContentUri("external"), values);
                if (bitmap == null) {
                    contentResolver.delete(uri, null, null);
                    return null;
                }

                OutputStream imageOut = contentResolver.openOutputStream(uri);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageOut);
                } finally {
                    imageOut.close();
                }

                // The row id at the end of the content Uri links the micro thumbnail row to this
                // image.
                long id = ContentUris.parseId(uri);

                // Create a micro thumbnail from the mini one
                Bitmap mini = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                createThumbnail(mini, id, 50F, 50F, MediaStore.Images.Thumbnails.MICRO_KIND);
            } catch (Exception ex) {
                // Any failure after the insert, including in the thumbnail step, deletes the image
                // row and returns null rather than a Uri.
                if (uri != null) {
                    contentResolver.delete(uri, null, null);
                    uri = null;
                }
            }

            return uri;
        }

        /**
         * The task's args are ignored; the bitmap comes from the constructor and the title is
         * fixed.
         */
        protected Uri saveScreenshot(Void... args) {
            Uri uri = null;
            try {
                uri = saveToGallery(bitmap, "OperaMaxScreenshot");
            } catch (Exception e) {
            }

            return uri;
        }

        /**
         * Runs on the main thread via onPostExecute; with no callback the result is dropped.
         */
        protected void deliverResult(Uri uri) {
            if (callback != null) {
                callback.onScreenshotSaved(uri);
            }
        }
    }
}
