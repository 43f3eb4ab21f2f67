/*
 * Adds should_update and should_delete column names to BaseColumns' inherited _ID and _COUNT.
 */
package ch.nth.cityhighlights.db;

import android.provider.BaseColumns;

public interface BaseUpdateDeleteColumns extends BaseColumns {
    String UPDATE = "should_update";
    String DELETE = "should_delete";
}
