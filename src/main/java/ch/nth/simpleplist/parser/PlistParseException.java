/*
 * Checked exception for data that can't be mapped onto an annotated type; the cause constructors
 * let callers add location context while keeping the lower-level failure.
 */
package ch.nth.simpleplist.parser;

/**
 * Exception in the parsing process.
 */
public class PlistParseException extends Exception {

  private static final long serialVersionUID = 8500358798332756427L;

  public PlistParseException() {
    super();
  }

  public PlistParseException(
    String message) {
    super(message);
  }

  public PlistParseException(
    String message,
    Throwable cause) {
    super(message, cause);
  }

  public PlistParseException(
    Throwable cause) {
    super(cause);
  }

}
