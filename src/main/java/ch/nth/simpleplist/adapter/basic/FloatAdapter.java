/*
 * Converts a value for Float and float targets by parsing its String.valueOf text; non-numeric
 * text throws NumberFormatException.
 */
package ch.nth.simpleplist.adapter.basic;

import ch.nth.simpleplist.adapter.TypeAdapter;

public class FloatAdapter extends TypeAdapter<Float> {

    @Override
    public boolean canCast(Class<?> clazz) {
        return clazz == Float.class || clazz == float.class;
    }

    @Override
    public Float cast(Object value) throws Exception {
        return Float.valueOf(String.valueOf(value));
    }
}
