/*
 * Parses a registration reply into a RegistrationResult. It reads events until the closing
 * registration tag, taking the success flag, error code and error message from their elements.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

class RegistrationResponseProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		RegistrationResult result = new RegistrationResult();
		
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			
			if (eventType == XmlPullParser.START_TAG) {
				if ("registrationSuccesful".equals(parser.getName())) {
					// Boolean.parseBoolean gives false for anything but "true" in any letter case.
					// A non-numeric errorCode makes Integer.parseInt throw.
					result.setRegistrationSuccessful(Boolean.parseBoolean(parser.nextText()));
				}
				if ("errorCode".equals(parser.getName())) {
					result.setErrorCode(Integer.parseInt(parser.nextText()));
				}
				if ("errorMessage".equals(parser.getName())) {
					String errorMessage = parser.nextText();
					// A blank or whitespace-only message is stored as null.
					if ((errorMessage != null) && ((errorMessage = errorMessage.trim()).length() > 0)) {
						result.setErrorMessage(errorMessage);
					} else {
						result.setErrorMessage(null);
					}
				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				if ("registration".equals(parser.getName())) {
					done = true;
				}
			}
		}
		return result;
	}

}
