/*
 * Static helpers that turn strings into bytes and drain input streams, either into a byte array or
 * string or just counting and discarding the bytes.
 */
package ch.nth.networking.hauler.toolbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Transformer {

    private Transformer() {
    }

    public static byte[] stringToBytes(String value) {
        return stringToBytes(value, "UTF-8");
    }

    public static byte[] stringToBytes(String value, String encoding) {
        // A null string gives an empty array rather than an exception.
        if (null == value) {
            return new byte[0];
        }

        try {
            return value.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name also gives an empty array, so callers cannot tell it apart
            // from empty input.
            return new byte[0];
        }
    }

    public static String streamToString(InputStream stream) throws IOException {
        return streamToString(stream, "UTF-8");
    }

    public static String streamToString(InputStream stream, String encoding) throws IOException {
        byte[] bytes = streamToBytes(stream);

        return new String(bytes, encoding);
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and leaves the stream open; a 2500-byte body
     * takes at least three reads, e.g. 1024, 1024 and 452.
     */
    public static byte[] streamToBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];

        while ((nRead = stream.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }

        return buffer.toByteArray();
    }

    /**
     * Discards everything up to the end of the stream and returns the byte count, closing the
     * stream afterwards even when a read throws.
     */
    public static long consume(InputStream stream) throws IOException {
        byte[] buffer = new byte[1024];
        int nRead;
        long bytes = 0;

        try {
            while ((nRead = stream.read(buffer)) != -1) {
                bytes += nRead;
            }
        } finally {
            if (null != stream) {
                try {
                    // Exceptions from close are swallowed so they cannot replace the count or a
                    // read error.
                    stream.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        return bytes;
    }

}
