/*
 * Plays one quiz run: start anonymously in Barcelona, go through the game intro and the level
 * choice at the near-local level, then answer one round right and the next one wrong. The right
 * answer must add POINTS_PER_ANSWER plus the seconds the countdown showed before the click; the
 * wrong one must leave mScore unchanged, and the score label must show that total. choice finds
 * buttons by comparing their text with the title of the fragment's current mAnswer.
 */
package ch.nth.cityhighlights.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job G1: the city quiz, reached from the menu's game button through the intro and the level choice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMainFragmentTest {

	@Test
	public void aRightTitleScoresWithTheSecondsLeftAndAWrongOneNothing() {
		AppFlow.backend();
		Activity main = AppFlow.startAnonymous();
		AppFlow.pickCity(main, "Barcelona");

		AppFlow.click(main, R.id.button_game);
		assertTrue(AppFlow.idleUntil(3000, () -> AppFlow.content(main) instanceof GameIntroFragment));
		AppFlow.click(main, R.id.button_game_intro_continue);
		assertTrue(AppFlow.idleUntil(3000, () -> AppFlow.content(main) instanceof GameSelectLevelFragment));
		AppFlow.click(main, R.id.difficulty_near_local);
		AppFlow.click(main, R.id.start_game_btn);
		assertTrue(AppFlow.idleUntil(3000, () -> AppFlow.content(main) instanceof GameMainFragment));
		GameMainFragment fragment = (GameMainFragment) AppFlow.content(main);
		LinearLayout choices = (LinearLayout) main.findViewById(R.id.layout_game_choices);
		// One button is laid out per choice of the chosen level.
		assertEquals(GameMainFragment.Difficulty.NEARLY_LOCAL.choices, choices.getChildCount());
		AppFlow.screenshot(main, "game_main");

		// The countdown is read just before the click; it must lie between 1 and the level's
		// seconds.
		int secondsLeft = Integer.parseInt(((TextView) main.findViewById(R.id.textView_game_countdown)).getText().toString());
		assertTrue(secondsLeft > 0 && secondsLeft <= GameMainFragment.Difficulty.NEARLY_LOCAL.seconds);
		choice(fragment, choices, true).performClick();
		// If POINTS_PER_ANSWER were 10 and 7 seconds were left, the expected score would be 17.
		int score = GameMainFragment.POINTS_PER_ANSWER + secondsLeft;
		assertEquals(score, fragment.mScore);

		AppFlow.idle(1500); // the next round
		choice(fragment, choices, false).performClick();
		assertEquals(score, fragment.mScore);
		assertTrue(((TextView) main.findViewById(R.id.textView_game_score)).getText().toString().contains(": " + score + " "));
	}

	private static Button choice(GameMainFragment fragment, LinearLayout choices, boolean right) {
		for (int i = 0; i < choices.getChildCount(); i++) {
			Button button = (Button) choices.getChildAt(i);
			// Returns the first button whose match with the answer title equals right: true finds
			// the correct choice, false the first wrong one; if none fits, an AssertionError is
			// thrown.
			if (button.getText().toString().equals(fragment.mAnswer.getTitle()) == right) return button;
		}
		throw new AssertionError("no such choice");
	}
}
