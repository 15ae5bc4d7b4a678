/*
 * Turns receipt files into Base64 strings and local copies for upload. Images are downscaled and
 * compressed through ImageFunctionality, then written to the app's storage folder. Other files are
 * read through the content resolver and copied byte for byte after a Base64 round trip. Further
 * helpers derive MIME types, display names, extensions and approximate sizes. One eagerly created
 * shared instance assigns the inherited path field in its constructor, and the instance methods
 * save into and read from that storage location.
 */
package com.pelbefen.expenses.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.FileFunctionality;
import com.pelbefen.util.ImageFunctionality;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class ExpensesFileFunctionality extends FileFunctionality
{

	public static final String PDF_MIME_TYPE = "application/pdf";
	/**
	 * Matched with contains(), so any image subtype qualifies; isMimeTypeImage singles out TIFF.
	 */
	public static final String IMAGE_MIME_TYPE = "image/";
	public static final String TIFF_MIME_TYPE = "tiff";
	private static final String sCONTENT_PROVIDER_PREFIX = "content://";
	/**
	 * Approximate growth of data once it is Base64-encoded.
	 */
	private static final double sENCODE_BASE64_SIZE_RATIO = 1.37;
	/**
	 * Used when no type can be guessed from the URI string.
	 */
	private static final String sDEFAULT_MIME_TYPE = "image/jpg";
	
	/**
	 * Encodes the image at the URI using the configured maximum resolution and pMaxSize as the
	 * size limit, then saves it. The new file's URI string serves as both the name and the path.
	 */
	public static DocumentUpload createCompressedImage(Uri uri, Context context, int pMaxSize)
	{
		DocumentUpload document = new DocumentUpload("", "");
		document.fileContent = ImageFunctionality
				.encodeImageToBase64FromContentUri(context, uri, ExpensesDynamicPreference.getMaxResolution(context),
						pMaxSize);
		Uri uriCreated = saveImage(document.fileContent, uri, context);
		
		document.fileName = uriCreated.toString();
		document.filePath = document.fileName;
		return document;
	}
	
	public static DocumentUpload createCompressedImage(Uri uri, Context context)
	{
		// The preference is in kilobytes, so 500 becomes a limit of 512000 bytes.
		return createCompressedImage(uri, context, ExpensesDynamicPreference.getMaxFileSize(context) * 1024);
	}
	
	public static Uri saveImage(String pImageContent, Uri pUri,
			Context pContext)
	{
		// The File is only used to take the last path segment as the base name.
		File file = new File(pUri.toString());
		String mimeType = URLConnection.guessContentTypeFromName(pUri.toString());
		// If "pic.jpg" is guessed as image/jpeg, it is rebuilt from the raw extension as
		// image/jpg. A name with no guessable type gets the default.
		mimeType = mimeType == null ? sDEFAULT_MIME_TYPE : standardiseMimeType(mimeType, getFileExtension(pUri.toString()));
		return getInstance().createFileInStorage(pContext, removeFileExtension(file.getName()), mimeType, pImageContent);
	}
	
	public static String standardiseMimeType(String pMimeType, String pFileExtension)
	{
		// Only image types are rebuilt from the extension; anything else, null included, passes
		// through unchanged.
		if(pMimeType != null && pMimeType.contains("image/"))
			pMimeType = "image/" + pFileExtension;
		return pMimeType;
	}
	
	public static String getFileExtension(String pFileName)
	{
		int lastPosition = pFileName.lastIndexOf(".");
		// Takes the text after the last dot: "a.b.pdf" gives "pdf", "file." gives "", and a name
		// with no dot gives "".
		return lastPosition >= 0 ? pFileName.substring(lastPosition + 1, pFileName.length()) : "";
	}
	
	/**
	 * Creates the storage folder and the file if needed, decodes the Base64 content into the file,
	 * and returns its path as a URI, or null when saveFile reports failure.
	 */
	public Uri saveFileContent(Context pContext, String pFileName, String pFileContent)
	{
		if (!getPath(pContext).exists())
			getPath(pContext).mkdirs();
		
		// Only the last segment of pFileName is kept, so any directory parts in it are dropped.
		File newFile = new File(getPath(pContext), new File(pFileName).getName());

		try {
			if(!newFile.exists())
				newFile.createNewFile();
		} catch (IOException e) {
			// A creation failure is only logged; saveFile still runs and decides the result.
			CommonLog.error("FileFunctionality",e.toString());
		}

		byte[] fileBytes = Base64.decode(pFileContent, Base64.DEFAULT);
		return saveFile(newFile, fileBytes)? Uri.parse(newFile.getPath()) : null;
	}
	
	/**
	 * Images are re-encoded and saved, falling back to the original URI path if encoding yields
	 * null. Other files are read through the resolver and copied, falling back to the original
	 * path if the copy returns null.
	 */
	public String getFilePath(Context pContext, Uri pUri, String pMimeType)
	{
		String filePath;
		if (isMimeTypeImage(pMimeType))
		{
			String base64FileContent = ImageFunctionality.encodeImageToBase64FromContentUri(pContext, pUri,
					ExpensesDynamicPreference.getMaxResolution(pContext), ExpensesDynamicPreference.getMaxFileSize(pContext) * 1024);
			filePath = base64FileContent != null ? saveImage(base64FileContent, pUri, pContext).getPath() : pUri.getPath();
		}
		else
		{
			DocumentUpload doc = ExpensesFileFunctionality.getInstance()
					.readFile(pContext, pUri);
			Uri newUri = getInstance().saveFileContent(pContext, doc.fileName, doc.fileContent);
			filePath = newUri != null ? newUri.getPath() : pUri.getPath();
		}
		return filePath;
	}
	
	public static boolean isMimeTypeImage (String pMimeType)
	{
		// "image/png" counts as an image, but "image/tiff" does not, so TIFF files take the plain
		// copy path. pMimeType must not be null.
		return pMimeType.contains(IMAGE_MIME_TYPE) && !pMimeType.contains(TIFF_MIME_TYPE);
	}
	
	/**
	 * Expects a file-system path, not a content URI. Reads it fully in 8 KB chunks and
	 * Base64-encodes it; any I/O error yields an empty string.
	 */
	public static String readContentFromUri(Uri pFileUri)
	{
		String fileContent = "";
		try
		{
			InputStream inputStream = new FileInputStream(pFileUri.getPath());
			
			byte[] buffer = new byte[8192];
			int bytesRead;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			
			while ((bytesRead = inputStream.read(buffer)) != -1)
				output.write(buffer, 0, bytesRead);
			
			byte[] fileBytes = output.toByteArray();
			fileContent = Base64.encodeToString(fileBytes, Base64.DEFAULT);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return fileContent;
	}
	
	public static String readContentFromContentUri(Context pContext, Uri pFileUri)
	{
		// Decodes with a 5000 x 5000 point passed as the size, then re-encodes as JPEG at quality
		// 100, so the original format is not kept. Returns null if decoding fails.
		Bitmap bitmap = ImageFunctionality.loadBitmapFromContentUri(pContext, pFileUri, new Point(5000,5000), false, false);
		String fileContent = null;
		if (bitmap != null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			fileContent = Base64.encodeToString(byteArray, Base64.DEFAULT);
		}
		return fileContent;
	}
	
	public static boolean isFileFromContentProvider(String pFilePath)
	{
		// Case-sensitive match on the literal scheme prefix only.
		return pFilePath.startsWith(sCONTENT_PROVIDER_PREFIX);
	}
	
	
	/**
	 * Read file from the receipt content file.
	 *
	 * @return receipt document with its content encoded to Base64, or null if not found.
	 */
	public DocumentUpload readFileFromDocumentId(Context pContext, String pDocumentId, String pMimeType) {
		if (pDocumentId != null && pMimeType != null) {
			String fileName = createFilename(pDocumentId, pMimeType);
			if (existsFile(pContext, fileName)) {
				File receiptFile = new File(getPath(pContext), fileName);

				try {
					FileInputStream fileInputStream = new FileInputStream(receiptFile);
					// Returns the file name, its Base64 content and its full path;
					// getBase64FromInputStream consumes the stream.
					return new DocumentUpload(
							receiptFile.getName(),
							getBase64FromInputStream(fileInputStream),
							receiptFile.getPath());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	
	/**
	 * A null context or resolver, or a missing file, gives an empty name and empty content. A
	 * query with no row gives the content with an empty name.
	 */
	public DocumentUpload readFile(Context context, Uri uri)
	{
		DocumentUpload result = new DocumentUpload("", "");
		
		if (context == null)
			return result;
		
		ContentResolver cR = context.getContentResolver();
		
		if (cR == null) {
			return result;
		}
		
		try
		{
			// The content is read before the query, so a FileNotFoundException skips the name
			// lookup entirely.
			String fileContent = getBase64FromInputStream(cR.openInputStream(uri));
			
			// Try-with-resources closes the cursor on every path.
			try (Cursor cursor = cR.query(uri, null, null, null, null, null))
			{
				if (cursor != null && cursor.moveToFirst())
				{
					String fileName =
							cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					result = new DocumentUpload(fileName, fileContent);
				}
				else
					result = new DocumentUpload(
							"", fileContent);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A null stream or a read error yields an empty string, not null.
	 */
	public String getBase64FromInputStream(InputStream inputStream)
	{
		String fileContent = "";
		if (inputStream != null)
		{
			try
			{
				fileContent = Base64.encodeToString(IOUtils.toByteArray(inputStream), Base64.DEFAULT);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return fileContent;
	}
	
	/**
	 * For content URIs the resolver is asked, and its answer can be null. Other URIs map the
	 * path's extension, and an unknown extension gives an empty string.
	 */
	public String getMimeTypeFromUri(Context pContext, Uri pUri)
	{
		String mimeType = "";
		
		if (pContext != null && pUri != null)
		{
			if (ExpensesFileFunctionality.isFileFromContentProvider(pUri
					.toString()))
			{
				mimeType = pContext.getContentResolver().getType(pUri);
			}
			else
			{
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						getFileExtension(pUri.getPath()));
				if (mimeType == null)
					mimeType = "";
			}
		}
		return mimeType;
	}
	
	/**
	 * Content URIs read the display-name column of the first row, while other URIs use the last
	 * path segment. The result is empty when the context or URI is null or no row is returned.
	 */
	public String getDisplayNameFromUri(Context pContext, Uri pUri)
	{
		String displayName = "";
		if (pContext != null && pUri != null)
		{
			if (ExpensesFileFunctionality.isFileFromContentProvider(pUri
					.toString()))
			{
				Cursor cursor = pContext.getContentResolver().query(pUri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					displayName = cursor.getString(cursor
							.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					cursor.close();
				}
			}
			else
				displayName = pUri.getLastPathSegment();

		}
		return displayName;
	}
	
	/**
	 * Size in KB times the Base64 ratio; for example, a 300 KB file is estimated at 411 KB.
	 */
	public double getApproximateFileSizeAfterEncode(Context context, Uri uri)
    {
		return getFileSizeFromUri(context, uri) * 1.37;
	}
	
	private double getFileSizeFromUri(Context context, Uri uri)
	{
		if (context != null)
		{
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				// OpenableColumns.SIZE is in bytes, so 204800 bytes becomes 200.0. The method
				// returns 0 when there is no context or no row.
				double size = Double.parseDouble(String.valueOf(cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))));
				cursor.close();
				return size / 1024f;
			}
		}
		return 0;
	}
	
	public static String getExtensionFromMimeType(String mimeType)
    {
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}
	
	/**
	 * The application package prefix joined with ".provider"; the constructor stores it as the
	 * storage path.
	 */
	public static String getPath()
    {
		return "com.pelbefen.expenses".concat(".provider");
	}
	
	public static String removeFileExtension(String pFileName)
	{
		int lastIndex = pFileName.lastIndexOf(".");
		// The dot must come after index 0, so ".nomedia" keeps its name and "a.b.jpg" becomes
		// "a.b".
		return lastIndex > 0 ? pFileName.substring(0, pFileName.lastIndexOf(".")) : pFileName;
	}

	///
	/// Singleton
	///

	private static ExpensesFileFunctionality ourInstance = new ExpensesFileFunctionality();

	/**
	 * The instance is created when the class loads, so this never returns null.
	 */
	public static ExpensesFileFunctionality getInstance()
	{
		return ourInstance;
	}

	/**
	 * Private, so every caller shares the instance from getInstance().
	 */
	private ExpensesFileFunctionality()
	{
		path = getPath();
	}
}
