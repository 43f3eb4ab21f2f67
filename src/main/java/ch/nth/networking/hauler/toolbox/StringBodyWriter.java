/*
 * Implements BodyWriter for a fixed string given at construction.
 */
package ch.nth.networking.hauler.toolbox;

import ch.nth.networking.hauler.BodyWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a string as a UTF-8 request body.
 */
public class StringBodyWriter implements BodyWriter {

    final String mBody;

    public StringBodyWriter(String body) {
        mBody = body;
    }

    @Override
    public void writeBody(OutputStream stream) throws IOException {
        stream.write(Transformer.stringToBytes(mBody));
        // Flushes, as the BodyWriter contract requires.
        stream.flush();
    }
}
