/*
 * Interface that turns response data into a typed value and may throw any exception.
 */
package ch.nth.networking.hauler;

import java.io.InputStream;

/**
 * Turns the raw data of a request into the object handed to the caller. A null result or an
 * exception counts as a failed request, so Hauler moves on to the next one.
 */
public interface Parser<T> {

    T parse(InputStream inputStream) throws Exception;
}
