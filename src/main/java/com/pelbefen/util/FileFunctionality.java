package com.pelbefen.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**Provides functionality related to files and storage.*/
public class FileFunctionality {

    /** Hold the folder name for camera captures */
    private static final String sCAMERA = "Camera";
    /** Hold the folder where downloaded files will be saved.*/
    public static final String PARTIAL_PATH = Environment.DIRECTORY_DOWNLOADS + "/";
    /**Hold basic path separator.*/
    public static final String SEPARATOR = "/";
    /** Hold the prefix for cache file */
    public static final String CACHE_NAME_PREFIX = "lastCapturedPhoto";
    /** Hold the suffix for cache file */
    public static final String CACHE_NAME_SUFFIX = ".jpg";
    /** Hold min random number for cached file */
    private static final int MIN_CACHE_IMAGE_IDENTIFIER = 10000000;
    /** Hold max random number for cached file */
    private static final int MAX_CACHE_IMAGE_IDENTIFIER = 99999999;
    /**Hold application mime type.*/
    public final static String APPLICATION = "application";
    /**Hold html mime type.*/
    public final static String HTML = "html";
    /**Hold jpeg mime type.*/
    public final static String JPEG = "jpeg";
    /**Hold jpg mime type.*/
    public final static String JPG = "jpg";
    /**Hold image mime type.*/
    public final static String IMAGE = "image";
    /**Hold pdf mime type.*/
    public final static String PDF = "pdf";
    /**Hold plain mime type.*/
    public final static String PLAIN = "plain";
    /**Hold text mime type.*/
    public final static String TEXT = "text";
    /**Hold text/txt mime type.*/
    public final static String TXT = "txt";
    /**Hold xml mime type.*/
    public final static String XML = "xml";
    /**Hold the log tag of this class.*/
    private static final String sLOG_TAG = "FileFunctionality";
    /**Holds the name of the system property with the line separator.*/
    private static final String sFILE_LINE_SEPARATOR = "line.separator";
    /** Holds the string that will be used as a separator in the file name.*/
    private static final String sFILE_NAME_SEPARATOR = "_._";

    /**
     * Hold a string that represents "com.pelbefen.provider". This
     * will be required to get the Uri of a file in the storage.
     */
    protected String path = "com.pelbefen.provider";

    /**
     * Determines whether there is enough space to receive a file.
     * @param context    Any context to access storage.
     * @param fileLength Size of the file expected to receive.
     * @return           True or false.
     */
    public boolean isEnoughSpace(Context context, double fileLength) {
        // The folder is created first because StatFs needs a path that exists.
        if(!getPath(context).exists())
            getPath(context).mkdirs();
        StatFs stats = new StatFs(getPath(context).getPath());
        // The block count is cast to double before multiplying so the product cannot overflow int
        // on large volumes. For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes.
        double sdFreeSpace = (double) stats.getAvailableBlocks() * (double) stats.getBlockSize();
        return (fileLength <= sdFreeSpace);
    }

    /**
     * Create a file in specific folder path of the storage
     * and save the given content in it.
     * @param context  Any context to access storage.
     * @param fileName File name.
     * @param mime     File mime.
     * @param byteArrayFile Encoded file in Base 64.
     * @return         Uri of the new file created.
     */
    public Uri createFileInStorage(Context context, String fileName, String mime, String byteArrayFile) {
        if (!getPath(context).exists())
            getPath(context).mkdirs();
        File file;
        fileName = createFilename(fileName, mime);
        file = new File(getPath(context), fileName);
        // A file name that resolves outside the download folder yields null before anything is
        // created or written.
        if (!isInsidePath(context, file))
            return null;
        try {
            if(!file.exists())
                file.createNewFile();
        } catch (IOException e) {
            CommonLog.error(sLOG_TAG, e.toString());
        }
        // Base64.decode throws IllegalArgumentException on malformed input, which is not caught
        // here. If createNewFile failed above, the write is still attempted and its failure
        // returns null.
        if (saveFile(file, Base64.decode(byteArrayFile, Base64.DEFAULT)))
            return Uri.parse(file.getPath());
        return null;
    }

    /**
     * Removes a file from the storage when it is no longer needed.
     * @param context  Any context to access storage.
     * @param fileName Name of the file to remove.
     * @return         True or false.
     */
    public boolean removeFileFromStorage(Context context, String fileName) {
        File file = new File(getPath(context), fileName);
        // The checks short-circuit left to right, so delete runs only for an existing file inside
        // the folder. A missing file returns false rather than throwing.
        return isInsidePath(context, file) && file.exists() && file.delete();
    }

    /**
     * Transforms a file into a BitMap.
     * @param context Any context to access storage.
     * @param fileName Name of a file.
     * @param mime     File mime.
     * @return         BitMap of the image.
     */
    public Bitmap getBitmapFromFileFromStorage(Context context, String fileName, String mime) {
        if (fileName != null && mime != null) {
            // The name is mapped the same way createFileInStorage maps it, so a file saved with
            // the same name and mime is found again.
            fileName = createFilename(fileName, mime);
            if (existsFile(context, fileName)) {
                File file = new File(getPath(context), fileName);
                String path = file.getAbsolutePath();
                // Returns null if the file cannot be decoded as an image.
                return BitmapFactory.decodeFile(path);
            }
        }
        return null;
    }

    /**
     * Determinate if a file was already downloaded.
     * @param context  Any context, required to access storage.
     * @param fileName Name of the file to search.
     * @return         True or false.
     */
    public boolean existsFile(Context context, String fileName) {
        File file = new File(getPath(context), fileName);
        return isInsidePath(context, file) && file.exists();
    }

    /**
     * Determines whether a file is located inside the folder where files are saved.
     * @param context Any context to access storage.
     * @param file    File to check.
     * @return        True or false.
     */
    private boolean isInsidePath(Context context, File file) {
        try {
            // Appending the separator keeps a sibling folder whose name merely starts with the
            // same text, such as "Download2", from passing the prefix test. Canonical paths
            // resolve ".." and symbolic links first, so a name like "../x" is rejected here.
            String base = getPath(context).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            CommonLog.error(sLOG_TAG, e.toString());
            return false;
        }
    }

    /**
     * Creates intent for a file that needs to be opened.
     * @param context Any context to access storage.
     * @param filename Name of a file.
     * @param mime File Mime.
     * @return Intent that resolve which apps are able to open the file.
     */
    public Intent createIntentForOpeningAFile(Context context, String filename, String mime) {
        File file = new File(getPath(context), createFilename(filename, mime));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // XML is handed to viewers as HTML. The mime is swapped only after the file name is built,
        // so the file still carries the .xml extension.
        if (mime.compareTo("text/xml") == 0)
            mime = "text/html";
        intent.setDataAndType(getUri(context, file), mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Create proper file name with mime type
     * @param filename File name.
     * @param mime     MIME type for file.
     * @return         String proper for the name of the file.
     */
    public String createFilename(String filename, String mime) {
        // An unknown mime gives an empty extension, and the encoded name is then used bare. A null
        // mime throws here.
        String extension = getExtension(mime);
        return extension.isEmpty() ? parseFileName(filename):
                parseFileName(filename) + "." + extension;
    }

    /**
     * Get uri of a defined file in the storage
     * @param context Any context to access storage.
     * @param file File path to save.
     * @return Uri where is located the file in the storage.
     */
    public Uri getUri(Context context, File file) {
        // The authority in the field must match a FileProvider declared by the app, and the file
        // must lie under a path that provider exposes. Otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, path, file);
    }

    /**
     * Get file path where files are saved on the device
     * @param context Any context to get storage's information.
     * @return File of the path.
     */
    public File getPath(Context context) {
        // The folder is the Download subfolder of app-private internal storage, not the public
        // Downloads directory.
        File result = new File(context.getFilesDir(), PARTIAL_PATH);
        return result;
    }

    /**
     * Reads a text file located in the assets folder.
     * @param context  Any context to access resources.
     * @param fileName Name of the file to read.
     * @return         Text contained in the file.
     */
    public static String readTextFileFromAssets(Context context, String fileName) {
        String result = null;
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            List<String> lines = new LinkedList<>();
            String mLine = reader.readLine();
            while (mLine != null) {
                lines.add(mLine);
                mLine = reader.readLine();
            }
            // Lines are rejoined with the platform line separator, so the original line endings
            // and any trailing newline are not kept. On IOException the method returns null.
            result = TextUtils.join(System.getProperty(sFILE_LINE_SEPARATOR), lines);
        } catch (IOException e) {
            CommonLog.error(sLOG_TAG, e.toString());
        }
        return result;
    }

    /**
     * Get file uri for backward compatibility with camera
     * @param context Any context to get storage's information.
     * @param authority the only identification of provider
     * @return Uri of the path of the camera.
     */
    public static Uri getCacheFileUriForCamera(Context context, String authority) {
        Uri result;
        File mImage = null;
        // Above API 19 a content Uri is produced through FileProvider. Below that a plain file Uri
        // in the external cache is used instead.
        if (Build.VERSION.SDK_INT > 19) {
            mImage = createCameraImageFile(context);
            result = FileProvider.getUriForFile(context, authority, mImage);
        } else {
            // The random eight-digit suffix makes name collisions between captures unlikely on
            // older devices, but it does not rule them out.
            File imageDirectory = new File(context.getExternalCacheDir(),
                    FileFunctionality.CACHE_NAME_PREFIX + randomUI() +
                            FileFunctionality.CACHE_NAME_SUFFIX);
            result = Uri.fromFile(imageDirectory);
        }
        return result;
    }

    /**
     * Saves a file in the storage.
     * @param file  File where the content is written.
     * @param input Content to save.
     * @return     True or false.
     */
    protected boolean saveFile(File file, byte[] input) {
        boolean result;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(input);
            fos.flush();
            // The stream is closed only when write and flush succeed.
            fos.close();
            result = true;
        } catch (Exception e) {
            CommonLog.error(sLOG_TAG, e.toString());
            result = false;
        }
        return result;
    }

    /**
     * Create the new file to save later a picture taken by the camera
     * @param context Any context to access storage.
     * @return File to save
     */
    private static File createCameraImageFile(Context context) {
        File mediaStorage = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), sCAMERA);

        if (!mediaStorage.exists())
            mediaStorage.mkdir();

        File mImage = null;
        try {
            // createTempFile adds a unique part to the name. On IOException the method returns
            // null, and the caller passes that null on to FileProvider.
            if (Build.VERSION.SDK_INT > 19)
                mImage = File.createTempFile(CACHE_NAME_PREFIX, CACHE_NAME_SUFFIX, mediaStorage);
            else
                mImage = new File(mediaStorage, CACHE_NAME_PREFIX + CACHE_NAME_SUFFIX);
        } catch (IOException ignored) {
        }
        return mImage;
    }

    /**
     * Generate a random identifier
     * @return String with generated identifier
     */
    private static String randomUI() {
        Random rand = new Random();
        // nextInt(89999999 + 1) gives 0..89999999, and adding the minimum shifts this to
        // 10000000..99999999. The result therefore always has exactly eight digits.
        int uid = rand.nextInt(MAX_CACHE_IMAGE_IDENTIFIER - MIN_CACHE_IMAGE_IDENTIFIER + 1) + MIN_CACHE_IMAGE_IDENTIFIER;
        return String.valueOf(uid);
    }

    /**
     * Returns the right extension based on file mime.
     * @param mime MIME string.
     * @return     File extension.
     */
    private String getExtension(String mime) {
        String ext = "";
        // Matching is exact and case-sensitive, so "application/PDF" gets no extension. For image
        // types the subtype is used as is, so "image/png" gives "png".
        if (mime.compareTo("application/pdf") == 0)
            ext = PDF;
        else if (mime.compareTo("text/html") == 0)
            ext = HTML;
        else if (mime.compareTo("text/xml") == 0)
            ext = XML;
        else if (mime.compareTo("text/plain") == 0)
            ext = TXT;
        else if (mime.startsWith(IMAGE + "/"))
            ext = mime.substring((IMAGE + "/").length());
        return ext;
    }

    /**
     * Replaces invalid characters of the file name with encoded sequences.
     * @param fileName Name with invalid characters.
     * @return Valid name.
     */
    private String parseFileName(String fileName) {
        // Each listed character is replaced with its decimal code between "_._" markers, so "a b"
        // becomes "a_._32_._b". The mapping is not unique if the name already contains such a
        // sequence.
        return fileName
                .replace(" ", sFILE_NAME_SEPARATOR + "32" + sFILE_NAME_SEPARATOR)
                .replace("#", sFILE_NAME_SEPARATOR + "35" + sFILE_NAME_SEPARATOR)
                .replace("$", sFILE_NAME_SEPARATOR + "36" + sFILE_NAME_SEPARATOR)
                .replace("%", sFILE_NAME_SEPARATOR + "37" + sFILE_NAME_SEPARATOR)
                .replace("&", sFILE_NAME_SEPARATOR + "38" + sFILE_NAME_SEPARATOR)
                .replace("+", sFILE_NAME_SEPARATOR + "43" + sFILE_NAME_SEPARATOR)
                .replace(",", sFILE_NAME_SEPARATOR + "44" + sFILE_NAME_SEPARATOR)
                .replace(";", sFILE_NAME_SEPARATOR + "59" + sFILE_NAME_SEPARATOR)
                .replace("@", sFILE_NAME_SEPARATOR + "64" + sFILE_NAME_SEPARATOR);
    }
}
