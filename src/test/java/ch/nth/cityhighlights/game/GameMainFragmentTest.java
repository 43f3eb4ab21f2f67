package ch.nth.cityhighlights.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.ScreensTestSupport;
import ch.nth.cityhighlights.activities.Main;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameMainFragmentTest {

	@Test
	public void aRightTitleScoresWithTheSecondsLeftAndAWrongOneNothing() {
		ScreensTestSupport.cityDownloaded();
		GameMainFragment fragment = GameMainFragment.newInstance(GameMainFragment.Difficulty.FIRST_VISITOR);
		Main main = ScreensTestSupport.open(fragment);
		LinearLayout choices = (LinearLayout) main.findViewById(R.id.layout_game_choices);
		assertEquals(4, choices.getChildCount());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		choice(fragment, choices, true).performClick();
		assertEquals(GameMainFragment.POINTS_PER_ANSWER + 18, fragment.mScore);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		choice(fragment, choices, false).performClick();
		assertEquals(GameMainFragment.POINTS_PER_ANSWER + 18, fragment.mScore);
		assertTrue(((android.widget.TextView) main.findViewById(R.id.textView_game_score)).getText().toString().contains("28"));
	}

	private static Button choice(GameMainFragment fragment, LinearLayout choices, boolean right) {
		for (int i = 0; i < choices.getChildCount(); i++) {
			Button button = (Button) choices.getChildAt(i);
			if (button.getText().toString().equals(fragment.mAnswer.getTitle()) == right) return button;
		}
		throw new AssertionError("no such choice");
	}
}
