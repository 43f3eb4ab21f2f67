/*
 * Reads an entire input stream into memory and decodes the bytes into a string, using UTF-8 unless
 * another encoding name is passed in.
 */
package ch.nth.networking.hauler.toolbox;

import ch.nth.networking.hauler.Parser;

import java.io.InputStream;

public class StringParser implements Parser<String> {

    private final String mEncoding;

    public StringParser() {
        this("UTF-8");
    }

    public StringParser(String encoding) {
        mEncoding = encoding;
    }

    @Override
    public String parse(InputStream inputStream) throws Exception {
        return new String(Transformer.streamToBytes(inputStream), mEncoding);
    }

}
