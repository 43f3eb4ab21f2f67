/*
 * Shows a fixed list of five rating rows, where row i holds i+1 stars and a radio button, and
 * keeps exactly one row chosen. The current choice is stored as a star count in mSelectedItem. A
 * tapped row clears every tracked radio button, checks its own and passes its zero-based position
 * to the details fragment.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RatingBar;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.fragments.HighlightDetailsFragment;

import java.util.ArrayList;

public class RatingAdapter extends BaseAdapter {
    
    private Context context;
    private HighlightDetailsFragment fragment;
    /**
     * Filled with each row's radio button when the row is first inflated, so clearAllRadio can
     * uncheck rows other than the one tapped.
     */
    ArrayList<RadioButton> radioList = new ArrayList<RadioButton>();
    private float mSelectedItem = 0.0f;
    
    public RatingAdapter(Context context, HighlightDetailsFragment fragment, float selItem){
        this.context = context;
        this.fragment = fragment;
        this.mSelectedItem = selItem;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are inflated only once. A recycled view is bound again to the current position,
        // listener and stars.
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_rating, null);
            radioList.add((RadioButton)convertView.findViewById(R.id.radioButton_rating));
        }
        final RadioButton radioButton = (RadioButton)convertView.findViewById(R.id.radioButton_rating);
        // Not clickable, so every tap goes to the row's listener. A row is checked when its
        // position is one less than the stored count: a value of 3.0 checks row 2, and 0.0 checks
        // none.
        radioButton.setClickable(false);
        radioButton.setChecked(mSelectedItem - 1.0f  ==  position);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllRadio();
                radioButton.setChecked(true);
                mSelectedItem = position + 1.0f;
                // The fragment gets the zero-based position, while mSelectedItem keeps the star
                // count, which is one higher.
                fragment.setSelected(position);
            }
        });
        RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
        // Row 0 shows one star and row 4 shows five.
        ratingBar.setRating(position + 1);
        return convertView;
    }
    
    protected void clearAllRadio(){
        for(RadioButton rb : radioList){
            rb.setChecked(false);
        }
    }
}
