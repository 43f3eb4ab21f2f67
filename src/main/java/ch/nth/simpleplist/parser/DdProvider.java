/*
 * Answers typed lookups for a key under an optional Path by finding the dictionary that path
 * names, starting from the root given at construction, and handing the read to a single DdParser.
 * Resolved path dictionaries are cached per instance in a HashMap, so each distinct Path is
 * resolved against the root once and later lookups match by Path equality.
 */
package ch.nth.simpleplist.parser;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.HashMap;
import java.util.Map;

class DdProvider {

    /**
     * Holds the dictionary each Path resolved to; entries are never removed, so the cache lives as
     * long as this provider.
     */
    private final Map<Path, NSDictionary> sDictionaryCache = new HashMap<Path, NSDictionary>();

    private final NSDictionary mRoot;
    private final DdParser mParser;

    public DdProvider(NSDictionary rootDictionary) {
        mRoot = rootDictionary;
        mParser = new DdParser();
    }

    public NSDictionary getDictionary(String name, Path path) throws PlistParseException {
        return mParser.getDictionary(name, getRootForPath(path));
    }

    public String getString(String name, Path path) throws PlistParseException {
        return mParser.getStringProperty(name, getRootForPath(path));
    }

    /**
     * The compatibility flag picks the generic reader, which also accepts the value as text, over
     * the strict typed reader; getFloat, getDouble and getBoolean follow the same rule.
     */
    public int getInt(String name, Path path, boolean compatibility) throws PlistParseException {
        if (compatibility) {
            return mParser.getGenericIntegerProperty(name, getRootForPath(path));
        } else {
            return mParser.getIntegerProperty(name, getRootForPath(path));
        }
    }

    public float getFloat(String name, Path path, boolean compatibility) throws PlistParseException {
        if (compatibility) {
            return mParser.getGenericFloatProperty(name, getRootForPath(path));
        } else {
            return mParser.getFloatProperty(name, getRootForPath(path));
        }
    }

    public double getDouble(String name, Path path, boolean compatibility) throws PlistParseException {
        if (compatibility) {
            return mParser.getGenericDoubleProperty(name, getRootForPath(path));
        } else {
            return mParser.getDoubleProperty(name, getRootForPath(path));
        }
    }

    public boolean getBoolean(String name, Path path, boolean compatibility) throws PlistParseException {
        if (compatibility) {
            return mParser.getGenericBooleanProperty(name, getRootForPath(path));
        } else {
            return mParser.getBooleanProperty(name, getRootForPath(path));
        }
    }

    public NSArray getArray(String name, Path path) throws PlistParseException {
        return mParser.getArray(name, getRootForPath(path));
    }

    /**
     * Reads exactly as getArray does, through the same parser call.
     */
    public NSArray getQuasiArray(String name, Path path) throws PlistParseException {
        return mParser.getArray(name, getRootForPath(path));
    }

    public Object getObject(String name, Path path) throws PlistParseException {
        return mParser.getObject(name, getRootForPath(path));
    }

    private NSDictionary getRootForPath(Path path) {
        if (null == path) {
            // Null path means we are searching for child at root level
            return mRoot;
        } else {
            // Get or create node for path
            if (!sDictionaryCache.containsKey(path)) {
                // Resolution goes through Path.getRoot on the root dictionary; whatever it
                // returns, null included, is stored and reused, because containsKey is true once
                // the key is put.
                sDictionaryCache.put(path, path.getRoot(mRoot));
            }

            return sDictionaryCache.get(path);
        }
    }

}
