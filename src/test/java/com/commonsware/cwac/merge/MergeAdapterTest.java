/*
 * Builds a MergeAdapter from two views and two ArrayAdapters, added alternately. Then checks how
 * its flat positions map onto the parts: items, enabled state and view types. Last, it checks that
 * a change in one part reaches an observer of the whole and moves the later positions on by one.
 */
package com.commonsware.cwac.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MergeAdapterTest {

    @Test
    public void positionsRunThroughViewsAndAdaptersInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        View title = new View(context);
        View subtitle = new View(context);
        // The list is copied into an ArrayList because a list from Arrays.asList has a fixed size,
        // and first.add("b2") below would throw on it.
        ArrayAdapter<String> first = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a", "b")));
        ArrayAdapter<String> second = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("c")));

        MergeAdapter merge = new MergeAdapter();
        merge.addView(title);
        merge.addAdapter(first);
        merge.addView(subtitle);
        merge.addAdapter(second);

        // title a b subtitle c
        assertEquals(5, merge.getCount());
        assertSame(title, merge.getItem(0));
        // Position 2 minus the title's one slot is local position 1 of first, which is "b".
        assertEquals("b", merge.getItem(2));
        assertSame(subtitle, merge.getItem(3));
        assertEquals("c", merge.getItem(4));
        assertFalse(merge.isEnabled(3));
        assertTrue(merge.isEnabled(4));
        // Each ArrayAdapter has one view type and the views add none, so the total is 1 + 1.
        assertEquals(2, merge.getViewTypeCount());
        assertEquals(AdapterView.ITEM_VIEW_TYPE_IGNORE, merge.getItemViewType(0));
        assertEquals(0, merge.getItemViewType(1));
        // Position 4 is second's type 0, moved on by the one type of first before it, which gives
        // 1.
        assertEquals(1, merge.getItemViewType(4));

        final int[] changes = {0};
        // The observer is registered only after the parts are added, so the counter sees nothing
        // but the later add.
        merge.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // ArrayAdapter.add notifies its observers; the merge adapter passes that on once, so the
        // count is exactly 1.
        first.add("b2");
        assertEquals(1, changes[0]);
        assertEquals(6, merge.getCount());
        // The subtitle moves from position 3 to 4 because first now has three items.
        assertSame(subtitle, merge.getItem(4));
        assertEquals("c", merge.getItem(5));
    }
}
