package ch.nth.cityhighlights.util;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads values from a parsed plist root dictionary; the instance methods log any error and return
 * null instead of throwing.
 */
public class PlistParser {
    private NSDictionary mRrootDict;

    public PlistParser(final NSDictionary _rootDict) {
        mRrootDict = _rootDict;
    }

    /**
     * This function returns a List of keys from an Array described by arrayKey, that is
     * stored in the Dictionary described by dictKey, contained in root node of the given plist
     *
     * @param dictKey, identified key of the dictionary contained in the root dictionary
     * @param arrayKey, identified key of the array contained in the the identified dictionary
     * @return List of keys, null otherwise
     */
    public List<String> getKeysOfArray(final String dictKey, final String arrayKey) {
        try {
            return getKeysInArray(mRrootDict, dictKey, arrayKey);
        } catch (final Exception ex){
            Utils.doLogException(ex);
        }
        return null;
    }

    /**
     * Returns an empty list, not null, when the dictionary or array is missing or of the wrong
     * type, because all errors are caught here.
     */
    private List<String> getKeysInArray(final NSDictionary rootDict, final String dictKey, final String arrayKey) {
        final List<String> keys = new ArrayList<>();
        try {
            final NSDictionary idDicts = (NSDictionary) rootDict.objectForKey(dictKey);
            final NSArray activeKeys = (NSArray) idDicts.objectForKey(arrayKey);
            if(activeKeys != null) {
                final NSObject[] arrayOfIDs = activeKeys.getArray();
                for (NSObject id : arrayOfIDs) {
                    // Each element becomes its toString form, so numbers in the array come back as
                    // their text.
                    keys.add(id.toString());
                }
            }
        } catch (final Exception ex) {
            Utils.doLogException(ex);
        }
        return keys;
    }

    /**
     * This function returns a String value from the given key and the root node
     * of the given plist
     *
     * @param key, identified key of the NSObject
     * @return String value, empty if the key is missing, null on error
     */
    public String getStringProperty(final String key) {

        try {
            return getStringProperty(mRrootDict, key);
        } catch (final Exception ex){
            Utils.doLogException(ex);
        }
        return null;
    }
    
    /**
     * A missing key gives an empty string; a null root throws, which the instance wrapper turns
     * into null.
     */
    public static String getStringProperty(final NSDictionary _root, final String _key) {

        final NSObject object = _root.objectForKey(_key);
        if (object == null){
            return "";
        }
        return object.toString();
    }

    /**
     * This function returns a boolean value from the given key and the root node
     * of the given plist
     *
     * @param key, identified key of the boolean object
     * @return Boolean, null otherwise
     */
    public Boolean getBooleanProperty(final String key) {
        try {
            return getBooleanProperty(mRrootDict, key);
        } catch (final Exception ex){
            Utils.doLogException(ex);
        }
        return null;
    }

    /**
     * Returns null when the key is missing or the value is not a plist boolean, including numbers
     * 0 and 1.
     */
    public static Boolean getBooleanProperty(final NSDictionary _root, final String _key) {

        final NSObject object = _root.objectForKey(_key);
        if(object == null) {
            return null;
        }
        if(object instanceof NSNumber) {
            final NSNumber glossyNumber = (NSNumber) object;
            if (glossyNumber.type() == NSNumber.BOOLEAN) {
                return glossyNumber.boolValue();
            }
        }
        return null;
    }

    /**
     * Returns null for a null or missing file, a parse failure or a root that is not a dictionary.
     */
    public static NSDictionary getDictionaryFromFile(final File _file) {
        try {
            if(_file != null && _file.exists()) {
                return (NSDictionary) PropertyListParser.parse(_file);
            }
        } catch (final Exception ex){
            Utils.doLogException(ex);
        }
        return null;
    }
    public static NSDictionary getDictionaryFromInputStream(final InputStream _is) {
        try {
            if(_is != null) {
                return (NSDictionary) PropertyListParser.parse(_is);
            }
        } catch (final Exception ex){
            Utils.doLogException(ex);
        }
        return null;
    }


}
