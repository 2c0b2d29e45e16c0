// Stand-in for Google Analytics v3's StandardExceptionParser (not served): describes an exception
// by its class, the frame it was thrown from and the thread.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

	/**
	 * Both arguments are ignored: the library picks the reported frame from these packages, this
	 * stub always the top one.
	 */
	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		StringBuilder description = new StringBuilder(t.getClass().getSimpleName());
		StackTraceElement[] trace = t.getStackTrace();
		if (trace.length > 0) {
			StackTraceElement frame = trace[0];
			description.append(" (@").append(frame.getClassName()).append(':').append(frame.getMethodName())
					.append(':').append(frame.getLineNumber()).append(')');
		}
		if (threadName != null)
			description.append(" {").append(threadName).append('}');
		return description.toString();
	}
}
