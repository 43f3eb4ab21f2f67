package ch.nth.networking.hauler.toolbox;

import ch.nth.networking.hauler.HurlCache;
import ch.nth.networking.hauler.Parser;

import java.io.File;
import java.io.InputStream;

/**
 * Reads the response to its end and returns the cached file chosen at construction; the stream's
 * bytes are discarded here.
 */
public class StreamConsumerParser implements Parser<File> {

    private final File mFile;

    /**
     * @param fileName Name of the cached file returned once the stream is consumed
     */
    public StreamConsumerParser(String fileName) {
        // The cache file is resolved once, so every parse of this instance returns the same File.
        mFile = HurlCache.getCachedFile(fileName);
    }

    @Override
    public File parse(InputStream inputStream) throws Exception {
        // Reads everything and closes the stream, even when a read fails.
        Transformer.consume(inputStream);
        return mFile;
    }

}
