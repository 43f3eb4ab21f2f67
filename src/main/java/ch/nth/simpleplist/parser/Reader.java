package ch.nth.simpleplist.parser;

import java.io.File;
import java.io.InputStream;

/**
 * Reads a plist from some source into an instance of an annotated class.
 */
public interface Reader {

    <T> T read(Class<T> tClass, String source) throws PlistParseException;

    <T> T read(Class<T> tClass, byte[] bytes) throws PlistParseException;

    <T> T read(Class<T> tClass, File file) throws PlistParseException;

    <T> T read(Class<T> tClass, InputStream stream) throws PlistParseException;
}
