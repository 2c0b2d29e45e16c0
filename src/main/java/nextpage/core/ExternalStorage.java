/*
 * Creates a file named fileName in the app's external files directory and compresses the bitmap
 * into it, returning that File. The two-argument form saves as JPEG.
 */
package nextpage.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bitmaps to image files in the app's external storage.
 */
public class ExternalStorage {

	Context _context;

	public ExternalStorage(Context context) {
		_context = context;
	}

	public File SaveImage(Bitmap bitmap, String fileName) throws FileNotFoundException {
		return SaveImage(bitmap, false, fileName);
	}

	/**
	 * Saves as PNG when png is true, else as JPEG, replacing any file of the same name.
	 */
	public File SaveImage(Bitmap bitmap, boolean png, String fileName) throws FileNotFoundException {
		// A fileName with a subfolder needs that folder to exist already; otherwise
		// FileOutputStream throws FileNotFoundException.
		File file = new File(_context.getExternalFilesDir(null), fileName);
		FileOutputStream out = new FileOutputStream(file);
		try {
			// 100 is the highest JPEG quality; PNG is lossless and ignores it.
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			try {
				// The stream is closed even if compress throws. An IOException from close is
				// ignored, so the File is still returned.
				out.close();
			} catch (IOException e) {
			}
		}
		return file;
	}
}
