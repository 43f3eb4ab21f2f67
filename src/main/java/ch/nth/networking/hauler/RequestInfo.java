/*
 * Interface that exposes the error of one request attempt.
 */
package ch.nth.networking.hauler;

/**
 * Details of one attempted request; a null error means that source did not fail.
 */
public interface RequestInfo {

    Throwable getError();
}
