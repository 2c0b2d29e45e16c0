/*
 * Lets a survey question record whether its metric was already sent.
 */
package com.apptentive.android.sdk.module.survey;

/**
 * A survey question; BaseQuestion implements it.
 */
public interface Question {

	public boolean isMetricSent();

	public void setMetricSent(boolean sent);
}
