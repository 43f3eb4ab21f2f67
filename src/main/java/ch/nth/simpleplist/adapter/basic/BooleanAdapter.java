/*
 * Converts any value by its String.valueOf text for Boolean and boolean targets: only
 * case-insensitive "true" gives true, anything else false.
 */
package ch.nth.simpleplist.adapter.basic;

import ch.nth.simpleplist.adapter.TypeAdapter;

public class BooleanAdapter extends TypeAdapter<Boolean> {

    @Override
    public boolean canCast(Class<?> clazz) {
        return clazz == Boolean.class || clazz == boolean.class;
    }

    @Override
    public Boolean cast(Object value) throws Exception {
        return Boolean.valueOf(String.valueOf(value));
    }
}
