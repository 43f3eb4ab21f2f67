/*
 * Puts a custom layout showing a title and a count into an action bar, hands the click listener to
 * its container, and turns on the up arrow with a back icon. The constructor does all setup; if
 * the activity or action bar is null it stops early, the view fields stay null and the two setters
 * then do nothing.
 */
package ch.nth.cityhighlights.util;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nth.cityhighlights.R;

public class SpinnerActionbarManager {

    private LinearLayout mLayoutForSpinner;
    private TextView mTextTitle;
    private TextView mTextCount;

    public SpinnerActionbarManager(final Activity activity, final ActionBar actionBar,
                                   final String title, final View.OnClickListener listener) {
        init(activity, actionBar, title, listener);
    }

    private void init(final Activity activity, final ActionBar actionBar,
                      final String title, final View.OnClickListener listener) {
        if(activity == null) {
            return;
        }

        if(actionBar == null) {
            return;
        }

        final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.LEFT);

        // Inflated with no parent, so its size and gravity come from lp when it is set as the
        // custom view.
        final View customActionBarView = activity.getLayoutInflater().inflate(R.layout.actionbar_one_item_spinner, null);

        mLayoutForSpinner = (LinearLayout) customActionBarView.findViewById(R.id.layout_actionbar_one_item_spinner);
        mTextTitle = (TextView) customActionBarView.findViewById(R.id.text_actionbar_one_item_title);
        mTextTitle.setText(title);
        mTextCount = (TextView) customActionBarView.findViewById(R.id.text_actionbar_one_item_count);
        if(listener != null) {
            mLayoutForSpinner.setOnClickListener(listener);
        }

        // Setting DISPLAY_SHOW_CUSTOM alone clears every other display flag, so home-as-up has to
        // be enabled afterwards; swapping these lines would hide the up arrow.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(customActionBarView, lp);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_back);

    }

    public void setTitle(final String title) {
        if(mTextTitle != null) {
            mTextTitle.setText(title);
        }
    }
    public void setTextCount(final String count) {
        if(mTextCount != null) {
            mTextCount.setText(count);
        }
    }
}
