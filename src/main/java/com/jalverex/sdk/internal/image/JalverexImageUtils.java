/*
 * Turns an image stream, file path or content URI into a Bitmap bounded by 1500 by 1500 and turned
 * upright by its EXIF orientation. decodeImage sends Android P and later to the ImageDecoder path
 * in JalverexImageUtilsP. Older releases go to decodeImage_preP, which decodes in full, shrinks
 * with getImageMaxSize and turns the result with getRotationMatrix. getInputStream opens sources
 * for both paths, trying a direct file read before the content resolver, and the decoders close
 * the stream they are given. Without Jalverex.getContext() the stream openers and the name lookup
 * return null and no rotation is applied.
 */
package com.jalverex.sdk.internal.image;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexFileUtils;
import com.jalverex.sdk.internal.JalverexLog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JalverexImageUtils {

    /**
     * Fits a size inside maxWidth by maxHeight, keeping the aspect ratio and only shrinking, so
     * sizes already within both bounds come back unchanged. The side that overflows most is pinned
     * to its bound and the other is scaled and truncated to a whole number. For example 3000x2000
     * into 1500x1500 has ratio 1.5 > 1, factor 0.5, giving 1500x1000; 1000x4000 gives 375x1500;
     * 2000x2000 gives 1500x1500.
     */
    static PointF getImageMaxSize(float bwidth, float bheight, float maxWidth, float maxHeight) {
        float actualHeight = bheight;
        float actualWidth = bwidth;
        float imgRatio = actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = maxWidth;
            } else {
                actualHeight = maxHeight;
                actualWidth = maxWidth;
            }
        }
        return new PointF(actualWidth, actualHeight);
    }

    /**
     * Builds the transform that makes an image upright from its EXIF orientation tag, and a given
     * uri replaces path with the path resolved from it. A missing context, an IOException or a
     * stream that cannot be opened leaves the identity matrix.
     */
    @TargetApi(Build.VERSION_CODES.N)
    static Matrix getRotationMatrix(Uri uri, String path) {
        Matrix matrix = new Matrix();
        ExifInterface ei = null;
        try {
            Context context = Jalverex.getContext();
            if (context != null) {
                if (uri != null) {
                    path = com.jalverex.sdk.internal.JalverexFileUtils.getPath(context, uri);
                }
                // From Android N the EXIF data is read from a stream opened by
                // getInputStream(path), which can fall back to the content resolver; older
                // releases read straight from the file path.
                if (JalverexUtils.isApiLevelHigherOrEqual(Build.VERSION_CODES.N)) {
                    InputStream is = getInputStream(path);
                    if (is != null) ei = new ExifInterface(is);
                    // Also reached with a null stream, which closeInputStream tolerates because it
                    // swallows the exception.
                    closeInputStream(is);
                } else {
                    ei = new ExifInterface(path);
                }
            }
        } catch (IOException e) {
        }

        if (ei != null) {
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // Rotate 270 is expressed as -90, the same turn.
                    matrix.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    // A 180-degree turn followed by a horizontal mirror equals a vertical flip.
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    // Transpose and transverse are a quarter turn plus a mirror; postScale applies
                    // the mirror after the rotation.
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    break;
            }
        }

        return matrix;
    }

    /**
     * Options for the pre-P decoders: 32-bit ARGB output, and justBounds decides whether decoding
     * only fills outWidth and outHeight without producing pixels.
     */
    private static BitmapFactory.Options getBitmapOptions(boolean justBounds) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = justBounds;
        options.inDither = true;

        return options;
    }

    /**
     * Use this if you need to access to a file on DISK.
     * Must be closed when not needed.
     *
     * @param uri
     * @return InputStream for the file, or null if it cannot be opened
     */
    public static InputStream getInputStream(String uri) {
        // The string is parsed as a Uri and resolved to a file path through
        // JalverexFileUtils.getPath. If opening that path as a file throws, the failure is logged
        // and the content resolver opens the Uri instead, so both file paths and content URIs can
        // be read.
        InputStream is = null;
        Context ctx = Jalverex.getContext();
        if (ctx != null) {
            Uri parsed = Uri.parse(uri);
            String imageUrl = com.jalverex.sdk.internal.JalverexFileUtils.getPath(ctx, parsed);
            try {
                is = new FileInputStream(imageUrl);
            } catch (Exception e) {
                JalverexLog.VDLog("getinputstream ");
                e.printStackTrace();
            }
            if (is == null) {
                //fall back to the content resolver
                try {
                    ContentResolver content = ctx.getContentResolver();
                    is = content.openInputStream(parsed);
                } catch (Exception e) {
                }
            }
        }
        return is;
    }

    /**
     * Use this if you need to access to a file interface.
     * Must be closed when not needed.
     *
     * @param uri
     */
    public static InputStream getInputStream(Uri uri) {
        // Same two-step open as the String overload, except the file stream is wrapped in a
        // BufferedInputStream and a file failure is not logged.
        InputStream is = null;
        Context ctx = Jalverex.getContext();
        if (ctx != null) {
            String imageUrl = com.jalverex.sdk.internal.JalverexFileUtils.getPath(ctx, uri);
            try {
                is = new FileInputStream(imageUrl);
                is = new BufferedInputStream(is);
            } catch (Exception e) {
            }
            if (is == null) {
                //fall back to the content resolver
                try {
                    ContentResolver content = ctx.getContentResolver();
                    is = content.openInputStream(uri);
                } catch (Exception e) {
                }
            }
        }
        return is;
    }

    /**
     * Swallows every exception, including the NullPointerException from a null stream, so callers
     * can pass whatever the openers returned.
     */
    public static void closeInputStream(InputStream is) {
        try {
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * The Uri reaches the P path as its string, which that path uses as a file path only when is
     * is null.
     */
    public static Bitmap decodeImage(InputStream is, Uri uri) {
        if (JalverexUtils.isApiLevelHigherOrEqual(Build.VERSION_CODES.P)) {
            return JalverexImageUtilsP.decodeImage_afterP(is, uri.toString());
        } else {
            return decodeImage_preP(is, uri);
        }
    }

    public static Bitmap decodeImage(InputStream is, String imagePath) {
        if (JalverexUtils.isApiLevelHigherOrEqual(Build.VERSION_CODES.P)) {
            return JalverexImageUtilsP.decodeImage_afterP(is, imagePath);
        } else {
            return decodeImage_preP(is, imagePath);
        }
    }

    /**
     * Decodes the whole stream at full resolution, then scales it to the bounded size and applies
     * the EXIF rotation read from imagePath. The stream is closed here, so callers must not reuse
     * it; a failed decode returns null.
     */
    static Bitmap decodeImage_preP(InputStream is, String imagePath) {
        Bitmap scaledBitmap = null;
        BitmapFactory.Options options = JalverexImageUtils.getBitmapOptions(false);
        // Besides the pixels, decodeStream fills options.outWidth and outHeight with the source
        // size that getImageMaxSize needs below.
        scaledBitmap = BitmapFactory.decodeStream(is, null, options);

        float maxHeight = 1500;
        float maxWidth = 1500;

        PointF maxPoint = JalverexImageUtils.getImageMaxSize(options.outWidth, options.outHeight, maxWidth, maxHeight);

        float width = maxPoint.x;
        float height = maxPoint.y;

        options.inJustDecodeBounds = false;

        JalverexImageUtils.closeInputStream(is);

        if (scaledBitmap != null) {
            scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, (int) width, (int) height, true);
            // A 90 or -90 rotation swaps the output's sides, so 1500x1000 comes out 1000x1500.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, (int) width, (int) height, getRotationMatrix(null, imagePath), true);
        }

        return scaledBitmap;
    }

    /**
     * Same steps as the path overload, except the EXIF orientation is looked up through the Uri.
     */
    static Bitmap decodeImage_preP(InputStream is, Uri uri) {
        Bitmap scaledBitmap = null;
        BitmapFactory.Options options = JalverexImageUtils.getBitmapOptions(false);
        scaledBitmap = BitmapFactory.decodeStream(is, null, options);

        float maxHeight = 1500;
        float maxWidth = 1500;

        PointF maxPoint = JalverexImageUtils.getImageMaxSize(options.outWidth, options.outHeight, maxWidth, maxHeight);

        float width = maxPoint.x;
        float height = maxPoint.y;

        options.inJustDecodeBounds = false;

        JalverexImageUtils.closeInputStream(is);

        if (scaledBitmap != null) {
            scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, (int) width, (int) height, true);
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, (int) width, (int) height, getRotationMatrix(uri, null), true);
        }

        return scaledBitmap;
    }

    /**
     * Returns the largest power of two that still leaves both halved sides strictly above the
     * requested size, or 1 when the image already fits. For 6000x4000 with 1500x1000 the halves
     * are 3000x2000, so 1 becomes 2. At 2 the check 2000/2 > 1000 fails, so the result is 2.
     */
    public static int calculateInSampleSize(

            int width, int height, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int baseHeight = height;
        final int baseWidth = width;
        int inSampleSize = 1;

        if (baseHeight > reqHeight || baseWidth > reqWidth) {

            final int halfHeight = baseHeight / 2;
            final int halfWidth = baseWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * @param uri
     * @return name of the file, null if cannot be determined
     */
    public static String getNameForUri(Uri uri) {
        // Reads the DISPLAY_NAME column through the content resolver and returns the first row's
        // value.
        if (Jalverex.getContext() == null) return null;
        if (uri == null) return null;

        String name = null;
        String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME };
        ContentResolver cr = Jalverex.getContext().getContentResolver();
        Cursor metaCursor = cr.query(uri, projection, null, null, null);
        // A null cursor or an empty result leaves name null, and the cursor is closed in finally
        // even if reading throws.
        if (metaCursor != null) {
            try {
                if (metaCursor.moveToFirst()) {
                    name = metaCursor.getString(0);
                }
            } finally {
                metaCursor.close();
            }
        }
        return name;
    }
}
