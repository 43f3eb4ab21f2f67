/*
 * Holds a result code, several texts and a nested message, read by Simple XML from a "res"
 * element; unknown children are skipped because strict is false.
 */
package ch.nth.cityhighlights.models.payment.sms;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "res", strict = false)
public class SMSRes {

	/**
	 * If the element is absent, the int keeps its default of 0.
	 */
	@Element(name = "resultCode", required = false)
	private int resultCode;

	@Element(name = "resultText", required = false)
	private String resultText;

	@Element(name = "trid", required = false)
	private String trid;

	@Element(name = "sessionId", required = false)
	private String sessionId;

	@Element(name = "disclaimerText", required = false)
	private String disclaimerText;

	/**
	 * With no name given, the element name is taken from the field, "message". The initializer
	 * keeps this non-null when the element is missing.
	 */
	@Element(required = false)
	private SMSMessage message = new SMSMessage();

	/**
	 * Simple XML builds the object through this constructor, then fills the annotated fields.
	 */
	public SMSRes() {
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultText() {
		return resultText;
	}

	public void setResultText(String resultText) {
		this.resultText = resultText;
	}

	public String getTrid() {
		return trid;
	}

	public void setTrid(String trid) {
		this.trid = trid;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public SMSMessage getMessage() {
		return message;
	}

	public void setMessage(SMSMessage message) {
		this.message = message;
	}

	public String getDisclaimerText() {
		return disclaimerText;
	}

	public void setDisclaimerText(String disclaimerText) {
		this.disclaimerText = disclaimerText;
	}

}
