package com.belretra.traffic.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.belretra.traffic.AppConfig;

import java.io.File;

/**
 * Pictures from the gallery and the camera: the screen gets them back in onActivityResult with
 * request code 5002 (gallery) or 5001 (camera, written to pendingPhotoUri).
 */
public class MediaUtils {

    public static Uri pendingPhotoUri;

    public static void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 5002);
    }

    public static void openCamera(Activity activity) {
        File dir = new File(AppConfig.portraitDir);
        dir.mkdirs();
        pendingPhotoUri = Uri.fromFile(new File(dir, "camera_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
        activity.startActivityForResult(intent, 5001);
    }

    /** The file path of a file:// address, otherwise null. */
    public static String uriToPath(Uri uri) {
        if (uri != null && "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /** The file path that the content provider gives for the address, or null. */
    public static String queryDataPath(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static void deletePhotoUri(Context context, Uri uri) {
        String path = uriToPath(uri);
        if (path != null) {
            new File(path).delete();
        }
    }

    /** The picture scaled down by powers of two while it stays at least width x height. */
    public static Bitmap decodeScaledFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
