/*
 * Builds styled text in two stages: append collects the plain text and remembers where each styled
 * piece starts, and build turns the text into a SpannableStringBuilder and applies every
 * remembered span over its piece.
 */
package ch.nth.cityhighlights.util;

import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to build strings with potentially different styles in them
 * For example it allows you to build a TextView which uses text styles to
 * style a certain part or whole sections.
*/
public class SpanBuilder {

    private StringBuilder stringBuilder = new StringBuilder();
    private List<SpanSection> spanSections = new ArrayList<>();

    public SpanBuilder append(final String text, final ParcelableSpan... spans) {
        if(spans != null && spans.length > 0) {
            // The start is the length before appending, e.g. after "Hi " a bold "there" covers 3
            // to 8; text without spans is appended but records no section.
            spanSections.add(new SpanSection(text, this.stringBuilder.length(), spans));
        }
        this.stringBuilder.append(text);
        return this;
    }

    public SpannableStringBuilder build() {
        final SpannableStringBuilder ssb = new SpannableStringBuilder(this.stringBuilder.toString());
        for (final SpanSection spanSection : this.spanSections) {
            spanSection.apply(ssb);
        }
        return ssb;
    }

    @Override
    public String toString() {
        return this.stringBuilder.toString();
    }

    private class SpanSection {

        private final ParcelableSpan[] spans;
        private final String text;
        private final int startIndex;

        public SpanSection(final String text,
                           final int startIndex,
                           final ParcelableSpan... spans) {
            this.spans = spans;
            this.text = text;
            this.startIndex = startIndex;
        }

        public void apply(final SpannableStringBuilder ssb) {
            if (ssb == null) {
                return;
            }

            for (final ParcelableSpan span : this.spans) {
                // INCLUSIVE_EXCLUSIVE lets text later inserted at the start of the piece take the
                // style, but not text inserted at its end.
                ssb.setSpan(span, this.startIndex, this.startIndex + this.text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

    }
}
