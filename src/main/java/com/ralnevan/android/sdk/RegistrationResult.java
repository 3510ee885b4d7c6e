/*
 * Carries the outcome of a user key registration as a Smack IQ packet: a success flag plus an
 * error code and message. These are filled through the setters when the answer is parsed.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;

/**
 * The push server's answer to a user key registration, as RegistrationResponseProvider reads it.
 */
class RegistrationResult extends IQ {

	private boolean registrationSuccessful;

	/**
	 * Stays 0, and errorMessage stays null, when the parser never sets them.
	 */
	private int errorCode;

	private String errorMessage;

	public boolean isRegistrationSuccessful() {
		return registrationSuccessful;
	}

	public void setRegistrationSuccessful(boolean registrationSuccessful) {
		this.registrationSuccessful = registrationSuccessful;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * The answer is only read, never sent, so it has no child element to write.
	 */
	@Override
	public String getChildElementXML() {
		return null;
	}
}
