/*
 * Displays the text of one user comment that is handed in through the fragment arguments. The
 * progress bar is hidden once the activity is created.
 */
package ch.nth.cityhighlights.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.models.city.UserComment;
import ch.nth.cityhighlights.util.Utils;

public class TextFragment extends Fragment {

    private TextView textView;
    private ProgressBar progressBar;
    private UserComment mUserComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The "comment" argument must hold a serialized UserComment; any other type makes this
            // cast throw. With no arguments, the field stays null.
            mUserComment = (UserComment) getArguments().getSerializable("comment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.text_fragment, container, false);
        textView = (TextView) rootView.findViewById(R.id.city_details_text);
        progressBar = (ProgressBar) rootView.findViewById(R.id.city_details_progress);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a comment, the text view keeps its layout text, but the progress bar below is
        // still hidden.
        if (mUserComment != null) {
            textView.setText(Utils.replaceBackCharInContent(mUserComment.getValue()));
        }
        progressBar.setVisibility(View.GONE);
    }
}
