/*
 * Keeps the fields common to survey questions, read from JSON: "id" and "value" must be present or
 * the constructor throws JSONException, "required" defaults to false and "instructions" to null.
 * Subclasses supply the type and store answers through setAnswers.
 */
package com.apptentive.android.sdk.module.survey;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseQuestion implements Question {
	
	private String[] answers;
	private String id;
	private String value;
	private boolean required;
	private String instructions;
	private boolean metricSent;

	protected BaseQuestion(JSONObject question) throws JSONException {
		id = question.getString("id");
		value = question.getString("value");
		required = question.optBoolean("required", false);
		if(question.has("instructions")){
			instructions = question.getString("instructions");
		}else{
			instructions = null;
		}
		
		metricSent = false;
	}
	
	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public boolean isRequired() {
		return required;
	}
	
	public String getInstructions() {
		return instructions;
	}

	protected void setAnswers(String... answers) {
		this.answers = answers;
	}

	public abstract int getType();
	
	public boolean isAnswered(){
		String[] answers = getAnswers();
		// This relies on the placeholder from getAnswers, so no answers, an empty array or a
		// single "" all count as unanswered.
		return !(answers.length == 1 && answers[0].equals(""));

	}

	public String[] getAnswers() {
		return (answers != null && answers.length != 0) ? answers : new String[]{ "" };
	}

	@Override
	public boolean isMetricSent() {
		return metricSent;
	}

	@Override
	public void setMetricSent(boolean sent) {
		metricSent = sent;
	}
}
