/*
 * Converts a value for Double and double targets by parsing its String.valueOf text; non-numeric
 * text throws NumberFormatException.
 */
package ch.nth.simpleplist.adapter.basic;

import ch.nth.simpleplist.adapter.TypeAdapter;

public class DoubleAdapter extends TypeAdapter<Double> {

    @Override
    public boolean canCast(Class<?> clazz) {
        return clazz == Double.class || clazz == double.class;
    }

    @Override
    public Double cast(Object value) throws Exception {
        return Double.valueOf(String.valueOf(value));
    }
}
