/*
 * Converts a value for Long and long targets by parsing its String.valueOf text; decimal or
 * non-numeric text throws NumberFormatException.
 */
package ch.nth.simpleplist.adapter.basic;

import ch.nth.simpleplist.adapter.TypeAdapter;

public class LongAdapter extends TypeAdapter<Long> {

    @Override
    public boolean canCast(Class<?> clazz) {
        return clazz == Long.class || clazz == long.class;
    }

    @Override
    public Long cast(Object value) throws Exception {
        return Long.valueOf(String.valueOf(value));
    }
}
