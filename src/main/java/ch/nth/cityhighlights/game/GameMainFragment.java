/*
 * Runs a timed quiz of up to ten rounds over the selected city's titled highlights, and shows a
 * result panel with play-again and share buttons at the end. startGame shuffles the highlights
 * once and takes them in that order, so no highlight is asked twice in a game. Each round runs
 * nextRound, then startCountdown, then answer (from a button or from the timer running out), then
 * postNextRound, then nextRound again, until showResult ends the game. mRoundRunning and
 * mNextRoundPending record which of the two waits is active, so onPause can stop both and onResume
 * can restart the right one.
 */
package ch.nth.cityhighlights.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;

/**
 * The city quiz: each round shows one of the current city's highlights (its photo, else its description) and
 * offers titles of the city's highlights to choose from, against a countdown whose last seconds play
 * GameSoundHelper's sound. A right answer scores POINTS_PER_ANSWER plus the seconds left. Harder levels give
 * fewer seconds and more titles.
 */
public class GameMainFragment extends BaseContentFragment implements View.OnClickListener
{
    /**
     * Per-level settings: the seconds a round lasts and the most titles offered in a round.
     */
    public enum Difficulty
    {
        FIRST_VISITOR(20, 4), NEARLY_LOCAL(15, 5), LOCAL(10, 6);

        final int seconds;
        final int choices;

        Difficulty(int seconds, int choices)
        {
            this.seconds = seconds;
            this.choices = choices;
        }
    }

    static final int ROUNDS = 10;
    static final int POINTS_PER_ANSWER = 10;
    private static final int END_SOUND_SECONDS = 3;
    private static final long NEXT_ROUND_DELAY = 1000;

    /**
     * Stays FIRST_VISITOR unless newInstance's "difficulty" argument overrides it in onCreate.
     */
    private Difficulty mDifficulty = Difficulty.FIRST_VISITOR;
    private List<HItem> mHighlights = new ArrayList<HItem>();
    private final Random mRandom = new Random();
    private GameSoundHelper mSoundHelper;
    private CountDownTimer mTimer;
    private final Handler mHandler = new Handler();

    /**
     * Count of rounds started, so after nextRound it is the current round's 1-based number.
     */
    private int mRound;
    /**
     * Game length, the lesser of ROUNDS and the number of highlights; zero when the city has none,
     * which sends nextRound straight to the result.
     */
    private int mRounds;
    int mScore;
    HItem mAnswer;
    /**
     * Highlights behind the current buttons, in button order; a button's tag is its index here.
     */
    List<HItem> mChoices = new ArrayList<HItem>();
    /**
     * Whole seconds shown on the countdown; it is both the bonus for a right answer and the point
     * onResume restarts from.
     */
    private int mSecondsLeft;
    /**
     * True from the moment a round's buttons are shown until it is answered or times out; taps on
     * choice buttons count only while it is set.
     */
    private boolean mRoundRunning;
    /**
     * True while a delayed nextRound is posted but has not run; onPause drops the post and
     * onResume posts it again.
     */
    private boolean mNextRoundPending;

    private TextView mTextViewScore;
    private TextView mTextViewCountdown;
    private ImageView mImageViewPhoto;
    private TextView mTextViewDescription;
    private LinearLayout mLayoutChoices;
    private View mLayoutRound;
    private View mLayoutResult;
    private TextView mTextViewResultScore;
    private Button mButtonPlayAgain;
    private Button mButtonShare;

    /**
     * Filled in by loadViewTitles from the localization plist; they stay empty when no
     * localizations are loaded.
     */
    private String mYourScoreStr = "";
    private String mShareTitleStr = "";
    private String mShareTextFormatStr = "";

    public static GameMainFragment newInstance(Difficulty difficulty)
    {
        GameMainFragment fragment = new GameMainFragment();
        Bundle args = new Bundle();
        args.putSerializable("difficulty", difficulty);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The current city's highlights that have a title, with their photos.
     */
    static List<HItem> loadCityHighlights(Context context)
    {
        List<HItem> result = new ArrayList<HItem>();
        // The city comes from the stored "selected.city.id" preference, so the quiz always covers
        // the city the user last picked.
        int cityId = PreferenceHelper.instance(context).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
        for (HItem item : HItem.getAllWithImages(context, HItem.getContentUriByCityId(context, cityId), HItem.getQualifiedColumnsForList(false)))
        {
            // Highlights without a title are left out, because a title is what the player has to
            // pick.
            if (!TextUtils.isEmpty(item.getTitle()))
            {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The argument check keeps the default level when the fragment was made without
        // newInstance.
        if (getArguments() != null && getArguments().getSerializable("difficulty") != null)
        {
            mDifficulty = (Difficulty) getArguments().getSerializable("difficulty");
        }
        mSoundHelper = new GameSoundHelper(getActivity());
        mHighlights = loadCityHighlights(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_game_main, container, false);

        mTextViewScore = (TextView) rootView.findViewById(R.id.textView_game_score);
        mTextViewCountdown = (TextView) rootView.findViewById(R.id.textView_game_countdown);
        mImageViewPhoto = (ImageView) rootView.findViewById(R.id.imageView_game_photo);
        mTextViewDescription = (TextView) rootView.findViewById(R.id.textView_game_description);
        mLayoutChoices = (LinearLayout) rootView.findViewById(R.id.layout_game_choices);
        mLayoutRound = rootView.findViewById(R.id.layout_game_round);
        mLayoutResult = rootView.findViewById(R.id.layout_game_result);
        mTextViewResultScore = (TextView) rootView.findViewById(R.id.textView_game_result_score);
        mButtonPlayAgain = (Button) rootView.findViewById(R.id.button_game_play_again);
        mButtonShare = (Button) rootView.findViewById(R.id.button_game_share);

        mButtonPlayAgain.setOnClickListener(this);
        mButtonShare.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The first game starts here, after onCreateView has bound the views that nextRound and
        // the countdown write to.
        startGame();
    }

    @Override
    public void loadViewTitles()
    {
        setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null)
        {
            createCustomActionBar(PlistParser.getStringProperty(localizations, "Menu.Game"));
            mYourScoreStr = PlistParser.getStringProperty(localizations, "game.yourscore");
            mShareTitleStr = PlistParser.getStringProperty(localizations, "game.share.title");
            mShareTextFormatStr = PlistParser.getStringProperty(localizations, "game.share.textformat");
            setTitleToView(mButtonPlayAgain, PlistParser.getStringProperty(localizations, "game.playagain"));
            setTitleToView(mButtonShare, mShareTitleStr);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mRoundRunning)
        {
            // Restarts a paused round from the seconds it had left. On the first resume after
            // onActivityCreated, this replaces the countdown that startGame has just begun with
            // one at the same value.
            startCountdown(mSecondsLeft);
        }
        else if (mNextRoundPending)
        {
            postNextRound();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        stopCountdown();
        // Drops a posted next round. mNextRoundPending stays set so that onResume can post it
        // again.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy()
    {
        mHandler.removeCallbacksAndMessages(null);
        mSoundHelper.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View view)
    {
        if (view == mButtonPlayAgain)
        {
            startGame();
        }
        else if (view == mButtonShare)
        {
            shareScore();
        }
        else if (mRoundRunning && view.getTag() instanceof Integer)
        {
            answer((Integer) view.getTag());
        }
    }

    private void startGame()
    {
        // A new shuffle for each game; rounds then read mHighlights in order from index 0.
        Collections.shuffle(mHighlights, mRandom);
        mRounds = Math.min(ROUNDS, mHighlights.size());
        mRound = 0;
        mScore = 0;
        mLayoutResult.setVisibility(View.GONE);
        mLayoutRound.setVisibility(View.VISIBLE);
        nextRound();
    }

    private void nextRound()
    {
        // Ends the game after mRounds rounds, or when the fragment is no longer attached, since
        // the steps below need getActivity().
        if (mRound >= mRounds || getActivity() == null)
        {
            showResult();
            return;
        }

        mAnswer = mHighlights.get(mRound);
        mRound++;

        // The answer and other highlights of different titles, in random order.
        List<HItem> others = new ArrayList<HItem>(mHighlights);
        // The answer is taken out of the pool so that it cannot be added a second time among the
        // others.
        others.remove(mAnswer);
        Collections.shuffle(others, mRandom);
        mChoices = new ArrayList<HItem>();
        mChoices.add(mAnswer);
        List<String> titles = new ArrayList<String>();
        titles.add(mAnswer.getTitle());
        for (HItem item : others)
        {
            // Adds highlights from the shuffled pool until the level's count is reached. A title
            // that is already listed is skipped, so no two buttons read alike. With LOCAL (6) and
            // only four distinct titles in the city, the round shows four buttons.
            if (mChoices.size() >= mDifficulty.choices) break;
            if (titles.contains(item.getTitle())) continue;
            titles.add(item.getTitle());
            mChoices.add(item);
        }
        // Shuffling after the answer was added first moves it to a random button position.
        Collections.shuffle(mChoices, mRandom);

        // The clue is the first photo when it has a URL; otherwise it is the description.
        boolean hasPhoto = mAnswer.getPhotos().size() > 0 && !TextUtils.isEmpty(mAnswer.getPhotos().get(0).getPhotoUrl());
        mImageViewPhoto.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        mTextViewDescription.setVisibility(hasPhoto ? View.GONE : View.VISIBLE);
        // Clears the previous round's image so that it is not shown while the new one loads.
        mImageViewPhoto.setImageDrawable(null);
        if (hasPhoto)
        {
            new ImgLoader(getActivity(), mImageViewPhoto, mAnswer.getPhotos().get(0).getPhotoUrl()).run();
        }
        else
        {
            mTextViewDescription.setText(mAnswer.getDescription());
        }

        // Rebuilds the buttons each round. Tag i links button i to mChoices.get(i), and answer()
        // relies on that match when it colours the buttons.
        mLayoutChoices.removeAllViews();
        for (int i = 0; i < mChoices.size(); i++)
        {
            Button button = new Button(getActivity());
            button.setText(mChoices.get(i).getTitle());
            button.setTag(i);
            button.setOnClickListener(this);
            mLayoutChoices.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        displayScore();
        // Set before the countdown starts, so a tap is accepted as soon as the buttons appear.
        mRoundRunning = true;
        startCountdown(mDifficulty.seconds);
    }

    /**
     * Ends the round with the choice at this index; -1 when the time ran out.
     */
    private void answer(int choice)
    {
        stopCountdown();
        mRoundRunning = false;

        // A timeout (-1) can never be right. The check compares references with the answer object.
        boolean right = choice >= 0 && mChoices.get(choice) == mAnswer;
        if (right)
        {
            // Points are 10 plus the seconds left. Answering with 7 of LOCAL's 10 seconds left
            // adds 17.
            mScore += POINTS_PER_ANSWER + mSecondsLeft;
        }
        displayScore();

        // Shows the right title in green and a wrong pick in red before the next round.
        for (int i = 0; i < mLayoutChoices.getChildCount(); i++)
        {
            View button = mLayoutChoices.getChildAt(i);
            button.setEnabled(false);
            if (mChoices.get(i) == mAnswer)
            {
                button.setBackgroundColor(0xff4caf50);
            }
            else if (i == choice)
            {
                button.setBackgroundColor(0xfff44336);
            }
        }

        postNextRound();
    }

    private void postNextRound()
    {
        // Set before posting so that a pause during the delay is known to need a repost.
        mNextRoundPending = true;
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mNextRoundPending = false;
                nextRound();
            }
        }, NEXT_ROUND_DELAY);
    }

    private void startCountdown(int seconds)
    {
        // Cancels any running timer first, so only one countdown ever calls answer() or plays the
        // sound.
        stopCountdown();
        mSecondsLeft = seconds;
        mTextViewCountdown.setText(String.valueOf(mSecondsLeft));
        mTimer = new CountDownTimer(seconds * 1000L, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Rounds the remaining time up: 2400 ms left shows 3, so the display reaches 0
                // only in onFinish.
                mSecondsLeft = (int) Math.ceil(millisUntilFinished / 1000.0);
                mTextViewCountdown.setText(String.valueOf(mSecondsLeft));
                // The sound is triggered on every tick within the last three seconds, that is at
                // 3, 2 and 1.
                if (mSecondsLeft <= END_SOUND_SECONDS)
                {
                    // Louder in the last round.
                    mSoundHelper.playEndSound(mRound == mRounds);
                }
            }

            @Override
            public void onFinish()
            {
                // Zeroing mSecondsLeft means a timeout adds nothing, even though answer(-1)
                // already scores nothing.
                mSecondsLeft = 0;
                mTextViewCountdown.setText("0");
                answer(-1);
            }
        }.start();
    }

    private void stopCountdown()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        // The null check covers any call made before onCreate has built the sound helper.
        if (mSoundHelper != null)
        {
            mSoundHelper.stopEndSound();
        }
    }

    private void displayScore()
    {
        // Shows, for example, "<score label>: 27  (3/10)" in round three of ten.
        mTextViewScore.setText(mYourScoreStr + ": " + mScore + "  (" + mRound + "/" + mRounds + ")");
    }

    private void showResult()
    {
        // Cleared so that onResume neither restarts a countdown nor accepts choice taps on the
        // result panel.
        mRoundRunning = false;
        mLayoutRound.setVisibility(View.GONE);
        mLayoutResult.setVisibility(View.VISIBLE);
        mTextViewResultScore.setText(mYourScoreStr + ": " + mScore);
    }

    private void shareScore()
    {
        try
        {
            // The text's first "%@" takes the score; a text without one gets it appended.
            String text = mShareTextFormatStr.replaceFirst("%@", Matcher.quoteReplacement(String.valueOf(mScore)));
            // If the text is unchanged, the format had no "%@", and the score is appended after a
            // space instead. quoteReplacement stops characters in the replacement from being read
            // as group references.
            if (text.equals(mShareTextFormatStr))
            {
                text = mShareTextFormatStr + " " + mScore;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, mShareTitleStr);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // Any failure, such as a missing chooser target, is logged instead of thrown, so the
            // share button cannot crash the game.
            startActivity(Intent.createChooser(intent, mShareTitleStr));
        }
        catch (Exception e)
        {
            Utils.doLogException(e);
        }
    }
}
