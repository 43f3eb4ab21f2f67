/*
 * Converts a value for Integer and int targets by parsing its String.valueOf text; "1.5" or
 * out-of-range text throws NumberFormatException.
 */
package ch.nth.simpleplist.adapter.basic;

import ch.nth.simpleplist.adapter.TypeAdapter;

public class IntegerAdapter extends TypeAdapter<Integer> {

    @Override
    public boolean canCast(Class<?> clazz) {
        return clazz == Integer.class || clazz == int.class;
    }

    @Override
    public Integer cast(Object value) throws Exception {
        return Integer.valueOf(String.valueOf(value));
    }
}
