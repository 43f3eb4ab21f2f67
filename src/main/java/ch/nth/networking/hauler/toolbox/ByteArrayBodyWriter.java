/*
 * Writes a fixed byte array to whatever output stream it is given, then flushes it; the array is
 * kept by reference from the constructor.
 */
package ch.nth.networking.hauler.toolbox;

import ch.nth.networking.hauler.BodyWriter;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayBodyWriter implements BodyWriter {

    final byte[] mBytes;

    public ByteArrayBodyWriter(byte[] bytes) {
        mBytes = bytes;
    }

    @Override
    public void writeBody(OutputStream stream) throws IOException {
        stream.write(mBytes);
        stream.flush();
    }
}
