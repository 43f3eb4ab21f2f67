/*
 * Simple XML fills both fields from the answer and skips unknown elements because strict is false.
 * An absent element leaves its field at 0, the same as a real zero rate or count.
 */
package ch.nth.cityhighlights.models.highlight.rate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A highlight's average rate and number of rates after the user rated it.
 */
@Root(strict = false)
public class HighlightRateResult {

    @Element(name = "rate", required = false)
    private float rate;

    @Element(name = "numberOfRates", required = false)
    private int numberOfRates;

    public float getRate() {
        return rate;
    }

    public int getNumberOfRates() {
        return numberOfRates;
    }
}
