/*
 * Simple XML reads a message element into this object. Both fields are optional, so either getter
 * returns null when its element is missing from the answer.
 */
package ch.nth.cityhighlights.models.payment.sms;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The SMS to send for a payment: its text and the business number it goes to.
 */
@Root(name = "message", strict = false)
public class SMSMessage {

	@Element(name = "text", required = false)
	private String text;

	@Element(name = "businessNumber", required = false)
	private String businessNumber;

	public String getText() {
		return text;
	}

	public String getBusinessNumber() {
		return businessNumber;
	}
}
