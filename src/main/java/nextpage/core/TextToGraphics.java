/*
 * Renders text into a Bitmap. It configures an off-screen TextView, lays it out at the requested
 * size and draws it onto an ARGB_8888 canvas. The TextView overloads copy text, measured size,
 * text size, typeface and color from an existing view. The GetImageFile overloads pass the bitmap
 * to ExternalStorage to save it. Text is centered horizontally and starts at the top.
 */
package nextpage.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;

public class TextToGraphics {

	Context _context;

	public TextToGraphics(Context context) {
		_context = context;
	}

	/**
	 * Uses the view's measured size, so the view must already be measured. A size of 0 makes
	 * Bitmap.createBitmap throw. The text size is truncated, so 14.7px becomes 14.
	 */
	public Bitmap GetBitmap(TextView tv) {
		return GetBitmap(tv.getText().toString(), tv.getMeasuredWidth(), tv.getMeasuredHeight(), (int) tv.getTextSize(),
				tv.getTypeface(), null,
				tv.getCurrentTextColor(), tv.getDrawingCacheBackgroundColor());
	}
	
	public Bitmap GetBitmap(TextView tv,Drawable background,int textColor, int backColor) {
		return GetBitmap(tv.getText().toString(), tv.getMeasuredWidth(), tv.getMeasuredHeight(), (int) tv.getTextSize(), tv.getTypeface(),
				background,				textColor, backColor);
	}
	
	public File GetImageFile(TextView tv,String fileName,Drawable background,int textColor, int backColor) throws FileNotFoundException {
		ExternalStorage externalStorage = new ExternalStorage(_context);
		return externalStorage.SaveImage(this.GetBitmap(tv, background, textColor, backColor),fileName);
	}

	/**
	 * Renders black text on white before saving.
	 */
	public File GetImageFile(String textContent, int width, int height, int textSizeInPixels, Typeface typeface,
			String fileName) throws FileNotFoundException {
		ExternalStorage externalStorage = new ExternalStorage(_context);
		Bitmap textAsBitmap = GetBitmap(textContent, width, height, textSizeInPixels, typeface,null,
				Color.BLACK, Color.WHITE);
		return externalStorage.SaveImage(textAsBitmap, true, fileName);
	}

	/**
	 * The TextView is never attached to a window, so its layout params do not size it; the
	 * explicit layout call below does. A non-null background drawable takes precedence over
	 * backColor.
	 */
	public Bitmap GetBitmap(String textContent, int width, int height, int textSizeInPixels, Typeface typeface,Drawable background,
			int textColor, int backColor) {

		TextView tv = new TextView(_context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				width, height);
		tv.setLayoutParams(layoutParams);

		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
		tv.setText(textContent);
		tv.setTextColor(textColor);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		
		if (background != null)
			tv.setBackground(background);
		else
			tv.setBackgroundColor(backColor);

		tv.setTypeface(typeface);

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setHasAlpha(true);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		// Without this layout call the view keeps zero bounds and draws nothing.
		tv.layout(0, 0, width, height);
		tv.draw(canvas);

		return bitmap;

	}
}
