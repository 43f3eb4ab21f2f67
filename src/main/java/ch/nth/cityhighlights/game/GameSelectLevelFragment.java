/*
 * Shows the difficulty choice for the game and leads either into a game or to the settings screen.
 * onCreateView inflates the layout, keeps references to its views and routes both button clicks to
 * onClick. loadViewTitles fills every label from the localization dictionary, so it needs the
 * views from onCreateView to exist first. onClick sends the start button to startGame, which turns
 * the checked radio button into a GameMainFragment difficulty and replaces this fragment with it.
 */
package ch.nth.cityhighlights.game;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.SettingsFragment;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.util.PlistParser;

import com.dd.plist.NSDictionary;

public class GameSelectLevelFragment extends BaseContentFragment implements View.OnClickListener
{
    private RadioButton mRadioButtonFirst;
    private RadioButton mRadioButtonNearLocal;
    private RadioButton mRadioButtonLocal;

    private Button mStartGameButton;
    private Button mOfflineDownloadButton;
    private Button mButtonOffline;

    private RadioGroup mDifficultyGroup;

    private TextView mTutorialTitle;

    public static GameSelectLevelFragment newInstance()
    {

        GameSelectLevelFragment GameSelectLevelFragment = new GameSelectLevelFragment();
        GameSelectLevelFragment.backstackRemove();
        return GameSelectLevelFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Turns on options-menu callbacks and shows the Up arrow; the cast means the host activity
        // has to be Main.
        setHasOptionsMenu(true);

        ((Main) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // attaching it here as well would add it twice.
        View rootView = inflater.inflate(R.layout.fragment_select_level, container, false);

        mStartGameButton = (Button) rootView.findViewById(R.id.start_game_btn);
        mOfflineDownloadButton = (Button) rootView.findViewById(R.id.offline_download_btn);

        // Both buttons share this fragment as their listener, and onClick tells them apart by view
        // id.
        mStartGameButton.setOnClickListener(this);
        mOfflineDownloadButton.setOnClickListener(this);

        mDifficultyGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_difficulty);

        mTutorialTitle = (TextView) rootView.findViewById(R.id.tutorial_title);

        mRadioButtonFirst = (RadioButton) rootView.findViewById(R.id.difficulty_first_visitor);
        mRadioButtonNearLocal = (RadioButton) rootView.findViewById(R.id.difficulty_near_local);
        mRadioButtonLocal = (RadioButton) rootView.findViewById(R.id.difficulty_local);

        // This lookup uses the same id as mOfflineDownloadButton, so both fields point to the same
        // button; loadViewTitles sets its text through this field.
        mButtonOffline = (Button) rootView.findViewById(R.id.offline_download_btn);

        return rootView;
    }

    @Override
    public void loadViewTitles()
    {
        setHomeAsUpIcon(R.drawable.ic_menu_2);
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();

        // When the localization dictionary is not loaded, every view keeps the text from the
        // layout.
        if (localizations != null)
        {
            createCustomActionBar(PlistParser.getStringProperty(localizations, "Menu.Game"));
            setTitleToView(mStartGameButton, PlistParser.getStringProperty(localizations, "game.start.game"));

            setTitleToView(mTutorialTitle, PlistParser.getStringProperty(localizations, "game.choosedifficulty"));

            // The first-visitor label is set as plain text, while the other two difficulty labels
            // and the offline button are rendered from HTML markup.
            setTitleToView(mRadioButtonFirst, PlistParser.getStringProperty(localizations,
                    "game.difficulty.firstvisitor"));
            setSpannableTextToView(mRadioButtonNearLocal, PlistParser.getStringProperty(localizations,
                    "game.difficulty.nearlocal"));
            setSpannableTextToView(mRadioButtonLocal, PlistParser.getStringProperty(localizations,
                    "game.difficulty.local"));

            setSpannableTextToView(mButtonOffline, PlistParser.getStringProperty(localizations,
                    "game.offlinedownload"));
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.start_game_btn:
                startGame();
                break;

            case R.id.offline_download_btn:
                // Replaces this screen with the settings screen instead of starting a game.
                replaceFragment(SettingsFragment.newInstance(true), false);

                break;
        }
    }

    /**
     * Reads the checked id from the radio group and maps it to a difficulty, for example
     * difficulty_near_local to NEARLY_LOCAL. The three ids differ, so at most one of the ifs
     * matches.
     */
    private void startGame()
    {
        int selectedId = mDifficultyGroup.getCheckedRadioButtonId();

        GameMainFragment fragment = null;
        if (selectedId == R.id.difficulty_first_visitor)
            fragment = GameMainFragment.newInstance(GameMainFragment.Difficulty.FIRST_VISITOR);
        if (selectedId == R.id.difficulty_near_local)
            fragment = GameMainFragment.newInstance(GameMainFragment.Difficulty.NEARLY_LOCAL);
        if (selectedId == R.id.difficulty_local)
            fragment = GameMainFragment.newInstance(GameMainFragment.Difficulty.LOCAL);

        replaceFragment(fragment, false);
    }

    private void setSpannableTextToView(TextView view, String content)
    {
        // A null view, or null or empty content, returns early and leaves the current text
        // unchanged.
        if (TextUtils.isEmpty(content) || view == null)
        {
            return;
        }

        // Html.fromHtml turns markup such as bold tags into styled spans, so localized strings can
        // carry formatting.
        Spanned spanned = Html.fromHtml(content);
        if (spanned != null)
        {
            view.setText(spanned);
        }
    }

}
