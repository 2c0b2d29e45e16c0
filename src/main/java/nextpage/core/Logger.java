/*
 * Writes an exception's text to logcat at error level; the stored context is never read.
 */
package nextpage.core;

import android.content.Context;
import android.util.Log;

public class Logger {

	Context _context;
	public Logger(Context context) {
		_context = context;
	}
	
	public void Error(String TAG,Exception ex)
	{		
		Log.e(TAG, ex.toString());
	}
}
