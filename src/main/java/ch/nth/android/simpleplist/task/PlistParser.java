/*
 * Turns a plist byte stream into an instance of the given class. The stream is read fully into
 * memory and the bytes go to a DdReader, so one parser serves one target class.
 */
package ch.nth.android.simpleplist.task;

import ch.nth.networking.hauler.Parser;
import ch.nth.networking.hauler.toolbox.Transformer;
import ch.nth.simpleplist.parser.DdReader;
import ch.nth.simpleplist.parser.Reader;

import java.io.InputStream;

public class PlistParser<T> implements Parser<T> {

    private final Class<? extends T> mClazz;
    private final Reader mSerializer = new DdReader();

    private PlistParser(Class<? extends T> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz == null");
        }

        mClazz = clazz;
    }

    public static <T> PlistParser<T> create(Class<? extends T> clazz) {
        return new PlistParser<T>(clazz);
    }

    @Override
    public T parse(InputStream inputStream) throws Exception {
        // The whole stream is buffered first because the reader takes a byte array rather than a
        // stream.
        final byte[] data = Transformer.streamToBytes(inputStream);
        return mSerializer.read(mClazz, data);
    }
}
