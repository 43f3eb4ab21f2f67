/*
 * Decides once per view creation whether the game can be played: it counts the city's titled
 * highlights through GameMainFragment.loadCityHighlights and compares the count with the easiest
 * level's number of choices. The resulting mGameAvailable flag picks both the texts set in
 * loadViewTitles and the fragment the button opens. loadViewTitles writes into views found in
 * onCreateView, so it must run after that. Sponsor views are shown only for non-premium users
 * whose current city has a sponsor image.
 */
package ch.nth.cityhighlights.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.SettingsFragment;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

/**
 * The game's intro: how to play and the city's sponsor, leading to the level selection. Without enough of the
 * city's highlights on the device the game is unavailable and the button leads to the offline download instead.
 */
public class GameIntroFragment extends BaseContentFragment implements View.OnClickListener
{
    private TextView mTextViewTitle;
    private TextView mTextViewText;
    private TextView mTextViewSponsoredBy;
    private ImageView mImageViewSponsor;
    private Button mButtonContinue;

    private boolean mGameAvailable;

    public static GameIntroFragment newInstance()
    {
        GameIntroFragment fragment = new GameIntroFragment();
        fragment.backstackRemove();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.sendGAScreenView(getActivity(), "Game");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_game_intro, container, false);

        mTextViewTitle = (TextView) rootView.findViewById(R.id.textView_game_intro_title);
        mTextViewText = (TextView) rootView.findViewById(R.id.textView_game_intro_text);
        mTextViewSponsoredBy = (TextView) rootView.findViewById(R.id.textView_game_intro_sponsored_by);
        mImageViewSponsor = (ImageView) rootView.findViewById(R.id.imageView_game_intro_sponsor);
        mButtonContinue = (Button) rootView.findViewById(R.id.button_game_intro_continue);
        mButtonContinue.setOnClickListener(this);

        // FIRST_VISITOR.choices is 4, so a city with 3 titled highlights makes the game
        // unavailable and one with 4 makes it available; the count is redone on every view
        // creation.
        mGameAvailable = GameMainFragment.loadCityHighlights(getActivity()).size() >= GameMainFragment.Difficulty.FIRST_VISITOR.choices;

        // Premium users skip the city lookup, so the sponsor views keep the visibility the layout
        // gives them.
        City city = Utils.isPremiumUser() ? null : City.getCurrentCity(getActivity(), "city_id", "sponsor_image");
        if (city != null && !TextUtils.isEmpty(city.getSponsorImage()))
        {
            mTextViewSponsoredBy.setVisibility(View.VISIBLE);
            mImageViewSponsor.setVisibility(View.VISIBLE);
            new ImgLoader(getActivity(), mImageViewSponsor, city.getSponsorImage()).run();
        }

        return rootView;
    }

    @Override
    public void loadViewTitles()
    {
        setHomeAsUpIcon(R.drawable.ic_menu_2);
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        // Without loaded localizations no text is set and the views keep their layout texts.
        if (localizations != null)
        {
            createCustomActionBar(PlistParser.getStringProperty(localizations, "Menu.Game"));
            setTitleToView(mTextViewTitle, PlistParser.getStringProperty(localizations, "game.tutorial.title"));
            setTitleToView(mTextViewSponsoredBy, PlistParser.getStringProperty(localizations, "game.sponsoredby"));
            if (mGameAvailable)
            {
                setTitleToView(mTextViewText, PlistParser.getStringProperty(localizations, "game.tutorial.text"));
                setTitleToView(mButtonContinue, PlistParser.getStringProperty(localizations, "game.ok"));
            }
            else
            {
                setTitleToView(mTextViewText, PlistParser.getStringProperty(localizations, "game.gameunavailable"));
                setTitleToView(mButtonContinue, PlistParser.getStringProperty(localizations, "game.offlinedownload"));
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == mButtonContinue)
        {
            // The flag computed in onCreateView chooses the destination: the level selection when
            // playable, otherwise the settings screen.
            replaceFragment(mGameAvailable ? GameSelectLevelFragment.newInstance() : SettingsFragment.newInstance(true), false);
        }
    }
}
