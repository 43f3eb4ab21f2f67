/*
 * Parses a plist from a string, byte array, file or stream with the com.dd.plist
 * PropertyListParser and maps its top-level dictionary onto the requested class through a
 * DdTraverser. Each public entry point rejects a null source with PlistParseException and ends in
 * one private method. Any parsing failure, including a root that is not a dictionary, is reported
 * as a PlistParseException without the original cause.
 */
package ch.nth.simpleplist.parser;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;

public class DdReader implements Reader {

    @Override
    public <T> T read(Class<T> tClass, String source) throws PlistParseException {
        if (null == source) {
            throw new PlistParseException("Source string is null");
        }

        // getBytes without a charset uses the platform default encoding, so how non-ASCII text is
        // read depends on the running system.
        return read(tClass, source.getBytes());
    }

    @Override
    public <T> T read(Class<T> tClass, byte[] bytes) throws PlistParseException {
        if (null == bytes) {
            throw new PlistParseException("Source byte array is null");
        }

        NSDictionary firstNode;

        try {
            // The cast sits inside the try, so a root array or other non-dictionary ends up in the
            // catch below.
            firstNode = (NSDictionary) PropertyListParser.parse(bytes);
        } catch (Exception e) {
            throw new PlistParseException("Source byte array parsing exception");
        }

        return read(tClass, firstNode);
    }

    @Override
    public <T> T read(Class<T> tClass, File file) throws PlistParseException {
        if (null == file) {
            throw new PlistParseException("Source file is null");
        }

        // Checked separately so a missing file gets its own message instead of the generic parsing
        // one.
        if (!file.exists()) {
            throw new PlistParseException("Source file does not exist");
        }

        NSDictionary firstNode;

        try {
            firstNode = (NSDictionary) PropertyListParser.parse(file);
        } catch (Exception e) {
            throw new PlistParseException("Source file parsing exception");
        }

        return read(tClass, firstNode);
    }

    @Override
    public <T> T read(Class<T> tClass, InputStream stream) throws PlistParseException {
        if (null == stream) {
            throw new PlistParseException("Source input stream is null");
        }

        NSDictionary firstNode;

        try {
            firstNode = (NSDictionary) PropertyListParser.parse(stream);
        } catch (Exception e) {
            throw new PlistParseException("Source input stream parsing exception");
        }

        return read(tClass, firstNode);
    }

    private <T> T read(Class<T> tClass, NSDictionary firstNode) throws PlistParseException {
        // A new traverser is built for each read, starting from the parsed root dictionary.
        DdTraverser traverser = new DdTraverser(firstNode);

        return traverser.read(tClass);
    }
}
