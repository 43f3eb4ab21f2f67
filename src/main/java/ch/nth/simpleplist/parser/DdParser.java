/*
 * Looks up a key in a com.dd.plist dictionary and returns it as a dictionary, string, number,
 * boolean, array or plain Java object, throwing PlistParseException when the key is missing or the
 * value is of the wrong kind. Each numeric and boolean kind has a strict reader that checks the
 * NSNumber type, a reader that parses the value's text, and a generic reader that tries the strict
 * one first and falls back to the text one. The generic readers drop the inner exception and throw
 * one message naming only the key.
 */
package ch.nth.simpleplist.parser;

import ch.nth.simpleplist.util.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

class DdParser {

    public NSDictionary getDictionary(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        // A missing entry under a name that TextUtils.isEmpty reports as empty means the container
        // itself is wanted, so it is returned unchanged.
        if (null == result && TextUtils.isEmpty(name)) {
            return container;
        }

        // Any other missing entry also fails here, since null is not an instance of NSDictionary.
        if (!(result instanceof NSDictionary)) {
            throw new PlistParseException("Error parsing dictionary with key: " + name);
        }

        NSDictionary dictionary = (NSDictionary) result;
        return dictionary;
    }

    public String getStringProperty(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        if (null == result) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }

        // Any present value is accepted and turned into text, so a number or a nested dictionary
        // also yields a string.
        return result.toString();
    }

    /**
     * Accepts an integer NSNumber, or any value whose text parses as a decimal int, e.g.
     * <string>42</string> is rejected by the strict read and then gives 42 through the fallback.
     */
    public int getGenericIntegerProperty(String name, NSDictionary container) throws PlistParseException {
        try {
            return getIntegerProperty(name, container);
        } catch (PlistParseException e) {
            // Error handled in next block
        }

        try {
            return getStringAsIntegerProperty(name, container);
        } catch (PlistParseException e) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }
    }

    public int getIntegerProperty(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        if (null == result) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }

        if (!(result instanceof NSNumber)) {
            throw new PlistParseException("Property with key: " + name + " is not a integer");
        }

        // Reals such as 3.0 and booleans fail the type check below even when their value is whole.
        NSNumber nsNumber = (NSNumber) result;

        // 0 is the integer number type
        if (0 != nsNumber.type()) {
            throw new PlistParseException("Property with key: " + name + " is not a integer");
        }

        return nsNumber.intValue();
    }

    public int getStringAsIntegerProperty(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        if (null == result) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }

        try {
            // Parses the value's text, so "4.2" or " 7" with a leading space fail while "-7" gives
            // -7.
            return Integer.parseInt(result.toString());
        } catch (NumberFormatException e) {
            throw new PlistParseException("Property with key: " + name + " is not a integer");
        }
    }

    /**
     * Unlike the numeric generic readers, this one fails only when the key is missing, because the
     * text fallback never rejects a present value.
     */
    public boolean getGenericBooleanProperty(String name, NSDictionary container) throws PlistParseException {
        try {
            return getBooleanProperty(name, container);
        } catch (PlistParseException e) {
            // Error handled in next block
        }

        try {
            return getStringAsBooleanProperty(name, container);
        } catch (PlistParseException e) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }
    }

    public boolean getBooleanProperty(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        if (null == result) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }

        if (!(result instanceof NSNumber)) {
            throw new PlistParseException("Property with key: " + name + " is not a boolean");
        }

        // An integer 1 does not pass here; only the boolean number type does.
        NSNumber nsNumber = (NSNumber) result;

        // 2 is the boolean number type
        if (2 != nsNumber.type()) {
            throw new PlistParseException("Property with key: " + name + " is not a boolean");
        }

        return nsNumber.boolValue();
    }

    public boolean getStringAsBooleanProperty(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        if (null == result) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }

        // Case-insensitive match on the text: "TRUE" gives true, while "yes", "1" or any other
        // text gives false instead of an error.
        return "true".equalsIgnoreCase(result.toString());
    }

    public NSArray getArray(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        if (null == result) {
            throw new PlistParseException("Error parsing array with key: " + name);
        }

        // A dictionary or scalar under the key is rejected rather than wrapped as a one-item
        // array.
        if (!(result instanceof NSArray)) {
            throw new PlistParseException("Array with key: " + name + " is not a collection!");
        }

        return (NSArray) result;
    }

    public Object getObject(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        if (null == result) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }

        // Returns the library's conversion of the value to plain Java types, so the result's class
        // depends on the plist kind stored under the key.
        return result.toJavaObject();
    }

    public float getGenericFloatProperty(String name, NSDictionary container) throws PlistParseException {
        try {
            return getFloatProperty(name, container);
        } catch (PlistParseException e) {
            // Error handled in next block
        }

        try {
            return getStringAsFloatProperty(name, container);
        } catch (PlistParseException e) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }
    }

    public float getFloatProperty(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        if (null == result) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }

        if (!(result instanceof NSNumber)) {
            throw new PlistParseException("Property with key: " + name + " is not a float");
        }

        NSNumber nsNumber = (NSNumber) result;

        // Only real-typed numbers pass, so <integer>5</integer> fails here and becomes 5.0 only
        // through the generic reader's text fallback.
        if (!nsNumber.isReal()) {
            throw new PlistParseException("Property with key: " + name + " is not a float");
        }

        return nsNumber.floatValue();
    }

    public float getStringAsFloatProperty(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        if (null == result) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }

        try {
            // Float.parseFloat also accepts forms such as "1e3" and "NaN", so those strings
            // succeed.
            return Float.parseFloat(result.toString());
        } catch (NumberFormatException e) {
            throw new PlistParseException("Property with key: " + name + " is not a float");
        }
    }

    public double getGenericDoubleProperty(String name, NSDictionary container) throws PlistParseException {
        try {
            return getDoubleProperty(name, container);
        } catch (PlistParseException e) {
            // Error handled in next block
        }

        try {
            return getStringAsDoubleProperty(name, container);
        } catch (PlistParseException e) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }
    }

    public double getDoubleProperty(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        if (null == result) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }

        if (!(result instanceof NSNumber)) {
            throw new PlistParseException("Property with key: " + name + " is not a double");
        }

        NSNumber nsNumber = (NSNumber) result;

        // Same real-only rule as getFloatProperty, but the value keeps full double precision.
        if (!nsNumber.isReal()) {
            throw new PlistParseException("Property with key: " + name + " is not a double");
        }

        return nsNumber.doubleValue();
    }

    public double getStringAsDoubleProperty(String name, NSDictionary container) throws PlistParseException {
        NSObject result = container.objectForKey(name);

        if (null == result) {
            throw new PlistParseException("Error parsing property with key: " + name);
        }

        try {
            // Text such as "2.5" gives 2.5; text that is not a number is reported as
            // PlistParseException instead of NumberFormatException.
            return Double.parseDouble(result.toString());
        } catch (NumberFormatException e) {
            throw new PlistParseException("Property with key: " + name + " is not a double");
        }
    }

}
