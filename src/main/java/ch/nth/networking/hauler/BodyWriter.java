/*
 * Callback interface through which a request's body reaches the connection.
 */
package ch.nth.networking.hauler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body into the connection's output stream; it must flush what it writes.
 */
public interface BodyWriter {

    void writeBody(OutputStream stream) throws IOException;
}
