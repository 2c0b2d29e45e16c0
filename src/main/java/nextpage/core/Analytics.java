/*
 * Sends analytics hits through Google Analytics EasyTracker and reports errors to Rollbar, both
 * set up from the constructor's context. Timing and category events are sent only when Utility
 * reports a network connection; social events skip that check. LogError always writes to logcat.
 * Outside debug mode it counts repeated errors by message in a small in-memory list. It reports
 * chosen occurrences to Rollbar with version details and sends each occurrence to the tracker as a
 * non-fatal exception hit.
 */
package nextpage.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Analytics {

	/**
	 * Gates LogError's reporting together with network availability; package-private, so classes
	 * in this package can turn it off.
	 */
	boolean isReportingEnabled = true;
	/**
	 * Error counts keyed by message. The list is cleared once it holds more than 20 entries, which
	 * restarts every count.
	 */
	private List<ExceptionInfo> ExInfo = new ArrayList<ExceptionInfo>();
	Context _context;
	Utility utility;

	public Analytics(Context context) {
		// Only packages whose name contains "com.welvotra" set _context and utility; for others
		// they stay null and every method that uses them throws NullPointerException.
		if (context.getPackageName().contains("com.welvotra")) {
			_context = context;
			utility = new Utility(_context);
			// The Rollbar key comes from the "ErrRepKey" resource, and reports are tagged with the
			// "production" environment.
			String errRepKey = utility.GetResourceValue("ErrRepKey").toString();
			Rollbar.init(context, errRepKey, "production");
		}
	}

	public void StartSession() {
	}

	public void EndSession() {
	}

	public void SendTiming(String category, long milSeconds, String name, String label) {
		if (utility.IsNetConnectionAvailable()) {
			Map<String, String> eventValues = MapBuilder.createTiming(category, milSeconds, name, label).build();
			GetTracker().send(eventValues);
		}
	}

	/**
	 * Unlike the other senders, this does not check connectivity first.
	 */
	public void SendSocialEvent(String network, String action, String target) {
		Map<String, String> eventValues = MapBuilder.createSocial(network, action, target).build();
		GetTracker().send(eventValues);
	}

	public void LogEvent(String category, String action, String label, Long value) {
		if (utility.IsNetConnectionAvailable()) {
			Map<String, String> eventValues = MapBuilder.createEvent(category, action, label, value).build();
			GetTracker().send(eventValues);
		}
	}

	public void LogEvent(String category, String action, String label) {
		if (utility.IsNetConnectionAvailable()) {
			Map<String, String> eventValues = MapBuilder.createEvent(category, action, label, null).build();
			GetTracker().send(eventValues);
		}
	}

	public EasyTracker GetTracker() {
		EasyTracker easyTracker = EasyTracker.getInstance(_context);
		return easyTracker;
	}

	/**
	 * Builds one text block holding connectivity, version name and code, and the occurrence count.
	 * A failed package lookup only drops the version lines; any other failure returns the fixed
	 * error text.
	 */
	public String GetAdditionalInfo(ExceptionInfo exceptionInfo) {
		try {
			StringBuilder info = new StringBuilder();
			info.append("Connected to Internet : " + utility.IsNetConnectionAvailable() + "\n");

			String pkg = _context.getPackageName();

			try {
				String versionName = _context.getPackageManager().getPackageInfo(pkg, 0).versionName;
				int versionCode = _context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
				info.append("Version Name: " + versionName + "\n");
				info.append("Version Code: " + versionCode + "\n");
				
				if (exceptionInfo != null)
					info.append("Occurrences: " + exceptionInfo.Occurrences + "\n");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}


			return info.toString();
		} catch (Exception Ex1) {
			Ex1.printStackTrace();
			return "Error getting description!";
		}
	}

	/**
	 * Matches on message alone, so two exception types with the same message share one entry.
	 * TextUtils.equals treats two null messages as equal, so all errors without a message are
	 * counted together.
	 */
	public ExceptionInfo FindEx(Throwable ex) {
		for (ExceptionInfo exception : ExInfo) {
			if (TextUtils.equals(exception.Ex.getMessage(), ex.getMessage()))
				return exception;
		}

		return null;
	}

	public void LogError(String errorId, String message, Throwable exception) {
		Log.e(errorId, exception.toString());
		if (!utility.IsDebugMode(_context)) {
			if (isReportingEnabled && utility.IsNetConnectionAvailable()) {
				// The check runs before the add, so the list peaks at 21 entries; a 22nd distinct
				// error clears it first.
				if (ExInfo.size() > 20)
					ExInfo.clear();

				ExceptionInfo ex = FindEx(exception);
				if (ex == null) {
					ex = new ExceptionInfo();
					ex.Ex = exception;
					ex.Occurrences = 1;
					ExInfo.add(ex);
				} else
					ex.Occurrences++;

				// Report only the 1st, 10th, 20th and 40th occurrence of the same error
				if (ex.Occurrences == 1 || ex.Occurrences == 10 || ex.Occurrences == 20 || ex.Occurrences == 40) {
					Rollbar.reportException(exception, "error", GetAdditionalInfo(ex));
					Log.e("LogError", "ERROR REPORTED!");
				}

				// Every occurrence, not only the reported ones, goes to the tracker as non-fatal
				// (false). The description is built from the current thread name.
				Map<String, String> eventValues = MapBuilder
						.createException(new StandardExceptionParser(_context, null).getDescription(Thread
								.currentThread().getName(), exception), false).build();
				GetTracker().send(eventValues);
			} else
				Log.i(errorId, "Is debug mode. Not reporting errors.");
		}
	}

	/**
	 * Only logs the exception text; nothing is counted or sent.
	 */
	public void LogErrorToConsole(String errorId, String message, Throwable exception) {
		Log.e(errorId, exception.toString());

	}

	/**
	 * Wraps the text in a new Exception whose message is that text, so repeated identical messages
	 * count as one error.
	 */
	public void LogError(String TAG, String message) {
		LogError(TAG, message, new Exception(message));
	}

	public void LogError(String TAG, Throwable exception) {
		LogError(TAG, exception.toString(), exception);
	}

	/**
	 * Pairs the first Throwable seen for a message with how often that message has occurred.
	 */
	private class ExceptionInfo {
		public Throwable Ex;
		public int Occurrences;
	}
}
