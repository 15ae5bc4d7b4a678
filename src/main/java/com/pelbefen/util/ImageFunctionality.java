package com.pelbefen.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Functionality for handling images such as scaling.
 */
public class ImageFunctionality {
    /*===========================================================================*\
        PRIVATE CONSTANTS
    \*===========================================================================*/
    // Fraction between the size of the Base64 encoded data and the data before encoding.
    private static final double sBASE64_SIZE_RATIO = 1.38;

    private static final String sLOG_TAG = "ImageFunctionality";

    /*===========================================================================*\
        PRIVATE VARIABLES
    \*===========================================================================*/
    // JPG quality vs. size ratio table.
    private static Quality[] sJPG_QUALITY_VS_SIZE_RATIO_TABLE = null;

    /*===========================================================================*\
        PUBLIC METHODS
    \*===========================================================================*/

    public static Bitmap createScreenSizeScaledBitmap(Context context,
                                                      Bitmap bitmap) {
        // The longest screen side is used so the scaled image fits the screen in either
        // orientation.
        Point screenSize = UIFunctionality.getScreenSize(context);
        // Using the longest dimension.
        int longestDimension = screenSize.y > screenSize.x ? screenSize.y : screenSize.x;
        return createScaledBitmap(bitmap, longestDimension);
    }

    /**
     * Creates a scaled bitmap with the longest dimension 'longestDimension'.
     * If the image is rectangular, the shorter side will be scaled according to the ratio. For
     * example; if a 2000x1000 image in given and the longestDimension parameter is '100', the image
     * wil be scaled to 100x50 pixels.
     *
     * @param bitmap            The original bitmap.
     * @param longestDimension  The preferred longest dimension.
     *
     * @return  A scaled version of the original bitmap.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int longestDimension) {
        int width;
        int height;

        // Width over height, for example 2000x1000 gives 2.0. A square image gives exactly 1 and
        // takes the portrait branch, which yields equal sides.
        float ratio = (float)bitmap.getWidth() / (float)bitmap.getHeight();

        // Picture is landscape modus - width is longest dimension.
        if (ratio > 1) {
            width = longestDimension;
            // With ratio 2.0 and longestDimension 100, the height is round(100 / 2.0) = 50.
            height = Math.round(width / ratio);
        }

        // Image is portrait modus - height is longest dimension.
        else {
            height = longestDimension;
            // A 1000x2000 image has ratio 0.5, so with longestDimension 100 the width is round(0.5
            // * 100) = 50.
            width = Math.round(ratio * height);
        }

        // The true flag requests bilinear filtering, which gives a smoother result when
        // downscaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // TODO: Performance test.

    /**
     * Loads a bitmap from a content URI onto the memory taking care of possible scaling issues.
     * The image will be sample sized so it will not be loaded with a resolution higher than the
     * screen resolution.
     * This because otherwise the app may crash because of too high memory consumption.
     *
     * @param context               Application or activity context.
     * @param contentUri            URL to file.
     * @param maxResolution         Maximal resolution of the image to load. If {0,0} is supplied,
     *                              the maximal resolution will be the screen resolution.
     * @param enhancedSampleSize    If set to true, the sample size will be reduced one more step
     *                              than necessary to avoid loading a bitmap with too high
     *                              resolution.
     *
     * @return  Loaded bitmap.
     */
    public static Bitmap loadScaledBitmapFromContentUri(Context context,
                                                        Uri contentUri,
                                                        Point maxResolution,
                                                        boolean enhancedSampleSize) {
        return loadBitmapFromContentUri(context, contentUri, maxResolution, enhancedSampleSize, true);
    }

    // TODO: Performance test.

    /**
     * Loads a bitmap from a content URI onto the memory taking care of possible scaling issues.
     * The image will be sample sized so it will not be loaded with a resolution higher than the
     * screen resolution.
     * This because otherwise the app may crash because of too high memory consumption.
     *
     * @param context               Application or activity context.
     * @param contentUri            URL to file.
     * @param maxResolution         Maximal resolution of the image to load. If {0,0} is supplied,
     *                              the maximal resolution will be the screen resolution.
     * @param enhancedSampleSize    If set to true, the sample size will be reduced one more step
     *                              than necessary to avoid loading a bitmap with too high
     *                              resolution.
     * @param scaleWithScreen       If set to true, the max resolution will be reduced to screen
     *                              resolution if it is specified as higher.
     *                              * Note that the bitmap image can still be larger than the
     *                              screen resolution due to the nature of the sample size scaling.
     * @return  Loaded bitmap.
     */
    public static Bitmap loadBitmapFromContentUri(Context context,
                                                  Uri contentUri,
                                                  Point maxResolution,
                                                  boolean enhancedSampleSize,
                                                  boolean scaleWithScreen) {
        Bitmap bitmap = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            // Get dimensions of bitmap.
            InputStream dimensionStream = resolver.openInputStream(contentUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels. It
            // consumes the stream, which is why a second stream is opened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(dimensionStream, null, options);
            if (dimensionStream != null) {
                dimensionStream.close();
            }

            boolean useEnhancedSample = enhancedSampleSize;
            if (scaleWithScreen) {
                // When no usable maximum is given, the screen size is used instead and the extra
                // sample step is dropped.
                if (maxResolution.x <= 0 || maxResolution.y <= 0) {
                    useEnhancedSample = false;
                }
                maxResolution = limitMaxResolutionToScreenSize(context, maxResolution);
            }

            // Recreate the input stream.
            InputStream imageStream = resolver.openInputStream(contentUri);

            // Decode file with downsampled size.
            options.inJustDecodeBounds = false;
            // The sample size must be set after the bounds pass, because it depends on outWidth
            // and outHeight from that pass.
            options.inSampleSize = calculateInSampleSize(options.outWidth,
                    options.outHeight, maxResolution, useEnhancedSample);
            // Purgeable lets the platform reclaim the pixel memory of the decoded bitmap under
            // memory pressure.
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            if (imageStream != null) {
                imageStream.close();
            }

            // Calculate bitmap rotation for the image.
            Matrix m = new Matrix();
            // The rotation lookup gets the URI string, so getRotationForImage may have to fall
            // back to the content provider.
            float bitmapRotation = getRotationForImage(contentUri.toString(), context);
            if (bitmapRotation != 0.0f) {
                m.preRotate(bitmapRotation);
            }
            // Rotate the image according to its orientation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

        } catch (Exception e) {
            // If only the rotation step throws, the method still returns the unrotated decoded
            // bitmap. If the decode itself fails, it returns null.
            CommonLog.error(sLOG_TAG,
                    "Problem when loading bitmap from content URI: " + e.toString());
        }

        return bitmap;
    }

    // TODO: Performance test.

    /**
     * Load bitmap from an URI taking care of any memory scaling issues that could otherwise make
     * the app crash.
     * The image will be scaled to the preference size or if this is not supplied to the screen
     * size of the device in order to avoid using too much memory.
     *
     * @param activity          Reference to current activity.
     * @param uri               Path to the file to load.
     * @param maxResolution     Preference max resolution for the image. If {0,0} is specified,
     *                          the max resolution will be the screen resolution.
     * @param enhancedSample   If set to true, the image resolution will be downsampled two steps
     *                          instead of one compared to the required to ensure the image is
     *                          really small and not a risk for memory problems.
     *
     * @return  The loaded bitmap.
     */
    public static Bitmap loadScaledBitmapFromUri(Activity activity, Uri uri,
                                                 Point maxResolution, boolean enhancedSample) {
        // The URI path is treated as a plain file path for both decodes and for the EXIF lookup.
        String contentPath = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(contentPath, options);

        boolean useEnhancedSample = enhancedSample;
        // Unlike loadBitmapFromContentUri, this method always clamps to the screen size, whatever
        // the flag.
        if (maxResolution.x <= 0 || maxResolution.y <= 0) {
            useEnhancedSample = false;
        }
        maxResolution = limitMaxResolutionToScreenSize(activity, maxResolution);

        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options.outWidth,
                options.outHeight, maxResolution, useEnhancedSample);
        options.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(contentPath, options);

        Matrix m = new Matrix();
        // Calculate bitmap rotation for the image.
        float bitmapRotation = getRotationForImage(contentPath, activity);
        if (bitmapRotation != 0.0f) {
            m.preRotate(bitmapRotation);
        }

        try {
            // Rotate the image according to its orientation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (Exception e) {
            CommonLog.error(sLOG_TAG,
                    "Problem when loading bitmap from URI: " + e.toString());
            // Here a failure in the rotation step discards the decoded bitmap and returns null.
            bitmap = null;
        }

        return bitmap;
    }

    private static Point limitMaxResolutionToScreenSize(Context context,
                                                        Point maxResolution) {
        Point screenSize = UIFunctionality.getScreenSize(context);
        // If either axis is non-positive or larger than the screen, the whole maximum is replaced
        // by the screen size. For example, (3000, 500) on a 1080x1920 screen becomes (1080, 1920).
        if (maxResolution.x <= 0 || maxResolution.y <= 0
                || maxResolution.x > screenSize.x
                || maxResolution.y > screenSize.y) {
            return screenSize;
        }
        return maxResolution;
    }

    private static int calculateInSampleSize(int imagePixelWidth,
                                             int imagePixelHeight,
                                             Point maxResolution,
                                             boolean enhancedSample) {

        // The result is always a power of two, as BitmapFactory expects. It stays 1 when either
        // maximum axis is 0.
        int scaleFactor = 1;
        if (maxResolution.x != 0 && maxResolution.y != 0) {
            if ((imagePixelHeight > maxResolution.x) || (imagePixelWidth > maxResolution.y)) {
                // The loop starts from half the image size. So for 4000x3000 with maximum (1000,
                // 1000), it stops at factor 2, because 2000/2 and 1500/2 no longer exceed 1000.
                // The decoded image is then 2000x1500.
                int expectedHeight = imagePixelHeight / 2;
                int expectedWidth = imagePixelWidth / 2;
                while ((expectedWidth / scaleFactor) > maxResolution.x
                        || (expectedHeight / scaleFactor) > maxResolution.y) {
                    scaleFactor *= 2;
                }

                if (enhancedSample) {
                    // The enhanced option doubles the factor once more, for example from 2 to 4.
                    scaleFactor *= 2;
                }
            }
        }

        return scaleFactor;
    }

    /**
     * Calculates the rotation of the image.
     *
     * @param contentPath   The path to the file to load.
     * @param context       Application context;
     *
     * @return The rotation of the image in degrees.
     */
    private static float getRotationForImage(String contentPath, Context context) {
        float bitmapRotationInDegrees;

        try {
            ExifInterface exifInterface = new ExifInterface(contentPath);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Orientation 0 means the tag is undefined, so the content provider is asked instead.
            if (orientation == 0) {
                bitmapRotationInDegrees = getRotationFromContentProvider(context, Uri.parse(contentPath));
            } else {
                // Flipped and transposed orientations map to 0 degrees, because only pure
                // rotations are handled.
                bitmapRotationInDegrees = (int) exifOrientationToDegrees(orientation);
            }

        } catch (Exception e) {
            CommonLog.error(sLOG_TAG,
                    "Problem when getting rotation for image: " + e.toString());
            // An unreadable path, for example a content URI string, also falls back to the content
            // provider.
            bitmapRotationInDegrees = getRotationFromContentProvider(context, Uri.parse(contentPath));
        }

        return  bitmapRotationInDegrees;
    }

    /**
     * Returns 0 when the stream cannot be opened.
     */
    private static int getRotationFromContentProvider(Context context, Uri uri) {
        int rotation = 0;
        try {
            rotation = Exif.getOrientation(context.getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return rotation;
    }

    private static float exifOrientationToDegrees(int exifOrientation) {
        float degrees = 0f;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90f;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180f;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270f;
        }
        return degrees;
    }

    /**
     * Decodes a Base64 String to a Bitmap.
     *
     * @param base64String  Base64 encoded String representing a bitmap.
     *
     * @return  The bitmap that was decoded.
     */
    public static Bitmap decodeBase64StringToBitmap(String base64String) {
        try {
            byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
            return decodeJPGBinaryToBitmap(bytes);
        } catch (Exception e) {
            CommonLog.info(sLOG_TAG, "Failed to decode Base64 String to Bitmap: " + e.toString());
        }

        return null;
    }

    // TODO: Performance test.

    /**
     * Encodes a JPG image from a content URI to a Base64 String.
     *
     * @param activity                      Reference to the activity on which the image was loaded.
     * @param uri                           The content URI for the image to be loaded.
     * @param maxResolution                 The maximum number of pixels the image can have
     *                                      (in width and length).
     * @param maxBase64EncodedStringLength  The maximum character length of the Base64 encoded
     *                                      String. Supply 0 to avoid max length limitation.
     * @param enhancedSampleSize            If set to true, the sample size will be reduced one more
     *                                      step than necessary to avoid loading a bitmap with too
     *                                      high resolution.
     *
     * @return  The Base64 encoded String.
     */
    public static String encodeImageToBase64FromUri(Activity activity,
                                                    Uri uri,
                                                    int maxResolution,
                                                    int maxBase64EncodedStringLength,
                                                    boolean enhancedSampleSize) {
        Bitmap bitmap = loadScaledBitmapFromUri(activity, uri,
                new Point(maxResolution, maxResolution), enhancedSampleSize );
        return encodeBitmapToBase64(bitmap, maxBase64EncodedStringLength);
    }

    // TODO: Performance test.

    /**
     * Encodes a JPG image from a content URI to a Base64 String.
     *
     * @param context                       Reference to the context from which the method is called.
     * @param uri                           The content URI for the image to be loaded.
     * @param maxResolution                 The maximum number of pixels the image can have
     *                                      (in width and length).
     * @param maxBase64EncodedStringLength  The maximum character length of the Base64 encoded
     *                                      String. Supply 0 to avoid max length limitation.
     * @param enhancedSampleSize            If set to true, the sample size will be reduced one more
     *                                      step than necessary to avoid loading a bitmap with too
     *                                      high resolution.
     *
     * @return  The Base64 encoded String.
     */
    public static String encodeImageToBase64FromContentUri(Context context,
                                                           Uri uri,
                                                           int maxResolution,
                                                           int maxBase64EncodedStringLength,
                                                           boolean enhancedSampleSize) {
        Bitmap bitmap = loadScaledBitmapFromContentUri(context, uri,
                new Point(maxResolution, maxResolution), enhancedSampleSize );
        return encodeBitmapToBase64(bitmap, maxBase64EncodedStringLength);
    }

    // TODO: Performance test.

    /**
     * Encodes a JPG image from a content URI to a Base64 String.
     *
     * @param context                       Reference to the context from which the method is called.
     * @param uri                           The content URI for the image to be loaded.
     * @param maxResolution                 The maximum number of pixels the image can have
     *                                      (in width and length).
     * @param maxBase64EncodedStringLength  The maximum character length of the Base64 encoded
     *                                      String. Supply 0 to avoid max length limitation.
     *
     * @return  The Base64 encoded String.
     */
    public static String encodeImageToBase64FromContentUri(Context context,
                                                           Uri uri,
                                                           int maxResolution,
                                                           int maxBase64EncodedStringLength) {
        Bitmap bitmap = loadBitmapFromContentUri(context, uri,
                new Point(maxResolution, maxResolution), false, false);
        return encodeBitmapToBase64(bitmap, maxBase64EncodedStringLength);
    }

    /**
     * Encodes a Bitmap to a Base64 string.
     *
     * @param bitmap    The Bitmap to be encoded.
     *
     * @return  The Base64 encoded String for the supplied Bitmap.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        return encodeBitmapToBase64(bitmap, 0);
    }

    /**
     * Encodes a Bitmap to a Base64 string.
     *
     * @param bitmap                        The Bitmap to be encoded.
     * @param maxBase64EncodedStringLength  The maximum character length of the Base64 encoded
     *                                      String. Supply 0 to avoid max length limitation.
     *
     * @return  The Base64 encoded String for the supplied Bitmap.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap, int maxBase64EncodedStringLength) {
        try {
            // Quality 93 is tried first. Lower qualities are only tried when the result exceeds
            // the length limit.
            byte[] encodedData = encodeJPG(bitmap, 93);
            String base64Encoded = Base64.encodeToString(encodedData, Base64.DEFAULT);
            if (maxBase64EncodedStringLength > 0
                    && base64Encoded.length() > maxBase64EncodedStringLength) {
                Quality[] table = getQualityVsSizeRatioTable();

                // Estimate quality needed first.
                double estimatedRatio = (double)maxBase64EncodedStringLength / base64Encoded.length();
                int tableIndex = table.length - 1;
                for (; tableIndex >= 0; tableIndex--) {
                    if (table[tableIndex].estimatedRatio < estimatedRatio) {
                        break;
                    }
                }
                // If no table entry is below the ratio, the search starts at the lowest quality.
                tableIndex = tableIndex >= 0 ? tableIndex : 0;

                // Try compressing image with the quality.
                for (; tableIndex >= 0; tableIndex--) {
                    byte[] b = encodeJPG(bitmap, table[tableIndex].quality);
                    // The cheap length estimate avoids Base64-encoding attempts that are already
                    // too large. The real length is then checked, because DEFAULT encoding adds
                    // line breaks.
                    if (getEstimateEncodedBase64Length(b.length) <= maxBase64EncodedStringLength) {
                        base64Encoded = Base64.encodeToString(b, Base64.DEFAULT);
                        if (base64Encoded.length() <= maxBase64EncodedStringLength) {
                            break;
                        }
                    }
                }
            }

            return base64Encoded;
        } catch (Exception e) {
            CommonLog.info(sLOG_TAG, "Failed to decode Base64 String to Bitmap: " + e.toString());
        }

        return null;
    }

    // Estimates the length of a Base64 String that would be made out of a byte array
    // with byteLength bytes.
    private static int getEstimateEncodedBase64Length(int byteLength) {
        // For example, 1000 bytes gives ceil(1000 * 1.38) = 1380 characters.
        return (int) Math.ceil(byteLength * sBASE64_SIZE_RATIO);
    }

    /**
     * Encodes a Bitmap to a Byte array as a JPG image.
     *
     * @param bitmap                        The Bitmap to be encoded.
     * @param quality                       The JPG quality (0-100)
     *
     * @return  A JPG image encoded as a Byte array.
     */
    private static byte[] encodeJPG(Bitmap bitmap, int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Returns null when compression fails. The caller's catch then turns this into a null
        // result.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)) {
            return null;
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Encodes a Bitmap to a Byte array as a JPG image.
     *
     * @param bitmap                        The Bitmap to be encoded.
     *
     * @return  A JPG image encoded as a Byte array.
     */
    public static byte[] encodeJPG(Bitmap bitmap) {
        return encodeJPG(bitmap, 93);
    }

    /**
     * Decodes a JPG-encoded binary to Bitmap.
     *
     * @param jpgBinary JPG-encoded binary to decode as an image.
     *
     * @return Image as Bitmap.
     */
    public static Bitmap decodeJPGBinaryToBitmap(byte[] jpgBinary) {
        return BitmapFactory.decodeByteArray(jpgBinary, 0, jpgBinary.length);
    }

    /*===========================================================================*\
        PRIVATE METHODS
    \*===========================================================================*/
    private static Quality[] getQualityVsSizeRatioTable() {
        // Create quality vs. quality ratio table if it does not exist.
        if (sJPG_QUALITY_VS_SIZE_RATIO_TABLE == null) {
            // The entries must stay in ascending order of both quality and ratio, because the
            // search in encodeBitmapToBase64 scans downward and relies on it.
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE = new Quality[17];

            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[0] = new Quality(1, 0.0818);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[1] = new Quality(10, 0.0959);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[2] = new Quality(20, 0.1168);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[3] = new Quality(30, 0.1521);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[4] = new Quality(40, 0.1932);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[5] = new Quality(50, 0.2398);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[6] = new Quality(60, 0.2939);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[7] = new Quality(65, 0.3358);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[8] = new Quality(70, 0.3777);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[9] = new Quality(73, 0.41703);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[10] = new Quality(76, 0.45636);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[11] = new Quality(80, 0.5088);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[12] = new Quality(82, 0.5699);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[13] = new Quality(84, 0.631);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[14] = new Quality(86, 0.6921);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[15] = new Quality(88, 0.7532);
            sJPG_QUALITY_VS_SIZE_RATIO_TABLE[16] = new Quality(90, 0.8143);
        }

        return sJPG_QUALITY_VS_SIZE_RATIO_TABLE;
    }

    /*===========================================================================*\
        PRIVATE CLASSES
    \*===========================================================================*/

    /**
     * Class for quality vs. ratio estimation of JPG images.
     */
    static class Quality {
        /**
         * Creates an instance of the class.
         * @param quality   The JPG quality.
         * @param ratio     The estimated size ratio compared to the original bitmap.
         */
        private Quality(int quality, double ratio) {
            this.quality = quality;
            this.estimatedRatio = ratio;
        }

        public int quality;
        public double estimatedRatio;
    }
}
