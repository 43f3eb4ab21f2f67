/*
 * Serves only String targets and returns String.valueOf of the value, so a null value becomes the
 * text "null".
 */
package ch.nth.simpleplist.adapter.basic;

import ch.nth.simpleplist.adapter.TypeAdapter;

public class StringAdapter extends TypeAdapter<String> {

    @Override
    public boolean canCast(Class<?> clazz) {
        return clazz == String.class;
    }

    @Override
    public String cast(Object value) throws Exception {
        return String.valueOf(value);
    }
}
