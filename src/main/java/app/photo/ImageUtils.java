/*
 * Resolves image URIs to file paths and turns a bitmap upright from its EXIF orientation.
 * applyExifRotation calls readOrientation. That method finds a path through getRealPath, or
 * through a direct MediaStore query before KitKat, then opens either that file or the URI's
 * content stream and reads the orientation tag. getRealPath relies on queryDataColumn to read the
 * _data column from a content provider. A read failure leaves the bitmap as it was.
 */
package app.photo;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * Returns the _data value of the first row, or null when there is no cursor or no row. The
     * cursor is closed on every path. getColumnIndexOrThrow throws when the provider lacks the
     * column, and that exception reaches the caller.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Throws IOException when the chosen stream cannot be opened or its EXIF data cannot be read.
     */
    public static int readOrientation(Context ctx, Uri uri) throws IOException {
        String imagePath = null;
        Cursor cursor = null;
        if (uri.getScheme().equals("file"))
            imagePath = uri.getPath();
        else {
            try {
                // From KitKat on, document URIs need the provider-specific mapping in getRealPath;
                // older releases query the DATA column directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    imagePath = getRealPath(ctx, uri);
                } else {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    cursor = ctx.getContentResolver().query(uri, proj, null, null, null);
                    cursor.moveToFirst();
                    imagePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                    cursor.close();
                }
            } catch (Exception e) {
                if (cursor != null) cursor.close();
            }
        }

        InputStream is = null;
        // A path that is no file, such as the remote address of a cloud photo, is read through
        // the content resolver too.
        if ((imagePath != null) && (new File(imagePath).exists()))
            is = new FileInputStream(imagePath);
        else
            is = ctx.getContentResolver().openInputStream(uri);

        ExifInterface exif;
        // The image stream is closed once the EXIF data is read, or its reading failed.
        try (InputStream in = is) {
            exif = new ExifInterface(in);
        }
        // Orientation stays normal when the tag is absent or fails to parse as a number.
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    @SuppressLint("NewApi")
    public static String getRealPath(final Context context, final Uri uri) {
        // DocumentProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Document ids have the form type:relative path, so primary:DCIM/a.jpg gives
                // storageType primary and split[1] DCIM/a.jpg.
                final String[] split = docId.split(":");
                final String storageType = split[0];
                String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + split[1];
                // The roots are tried in order: primary external storage, the EXTERNAL_STORAGE and
                // SECONDARY_STORAGE environment values, then /storage/type. The first existing
                // file wins; if none exists, control falls through to the final null.
                if (new File(fullPath).exists()) return fullPath;
                fullPath = System.getenv("EXTERNAL_STORAGE") + "/" + split[1];
                if (new File(fullPath).exists()) return fullPath;
                fullPath = System.getenv("SECONDARY_STORAGE") + "/" + split[1];
                if (new File(fullPath).exists()) return fullPath;
                fullPath = "/storage/" + storageType + "/" + split[1];
                if (new File(fullPath).exists()) return fullPath;
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                final String id = DocumentsContract.getDocumentId(uri);
                if (id.startsWith("raw:")) {
                    // A raw id already carries a path, so raw:/storage/x.jpg returns
                    // /storage/x.jpg.
                    return id.replaceFirst("raw:", "");
                }
                try {
                    // A non-numeric id makes Long.valueOf throw; that is swallowed and the method
                    // ends with null.
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) { }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri = null;
                if ("image".equals(type))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{split[1]};
                return queryDataColumn(context, contentUri, selection, selectionArgs);
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Return the remote address
            if ("com.google.android.apps.photos.content".equals(uri.getAuthority()))
                return uri.getLastPathSegment();
            // Any other content URI is asked for its _data column directly.
            return queryDataColumn(context, uri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        return null;
    }

    /**
     * Returns a new bitmap drawn through a matrix that matches the orientation and recycles the
     * input when that succeeds. On normal or unknown orientation, an IOException or out of memory,
     * the input itself comes back. Callers must use the return value, since the argument may be
     * recycled.
     */
    public static Bitmap applyExifRotation(Context ctx, Uri uri, Bitmap bm) {
        try {
            int orientation = readOrientation(ctx, uri);
            // Normal orientation needs no transform, so the same bitmap is returned.
            if (orientation == ExifInterface.ORIENTATION_NORMAL) return bm;
            Matrix m = new Matrix();
            // EXIF orientation values 2..8
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    // A scale of -1 on x mirrors left to right.
                    m.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    // Rotating 180 maps (x,y) to (-x,-y), and mirroring x then gives (x,-y), which
                    // is a top-to-bottom flip.
                    m.setRotate(180);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    // Rotating 90 maps (x,y) to (-y,x), and mirroring x then gives (y,x), which
                    // swaps the axes.
                    m.setRotate(90);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    // Rotating -90 maps (x,y) to (y,-x), and mirroring x then gives (-y,-x), the
                    // transpose across the other diagonal.
                    m.setRotate(-90);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.setRotate(-90);
                    break;
                default:
                    return bm;
            }
            try {
                // Width and height are swapped in the result for the 90 degree cases, and
                // filtering smooths the resampled pixels.
                Bitmap bmRotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
                // The source is recycled only after the copy exists, so the out-of-memory path
                // still returns a usable bitmap.
                bm.recycle();
                return bmRotated;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return bm;
            }
        } catch (IOException e) { }
        return bm;
    }
};
