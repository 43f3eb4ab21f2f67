/*
 * Holds one shared highlight result in a lazily created, process-wide instance; setHighlightResult
 * stores it, getHighlightResult reads it, and clearVariables resets it to null so later reads get
 * null until a new result is set.
 */
package ch.nth.cityhighlights.models;

import ch.nth.cityhighlights.models.highlight.HighlightResultObject;

public class DataHolder {

    private static DataHolder mInstance;

    private HighlightResultObject mHighlightResult;

    public static synchronized DataHolder instance() {
        if (mInstance == null) mInstance = new DataHolder();

        return mInstance;
    }

    public HighlightResultObject getHighlightResult() {
        return mHighlightResult;
    }

    public synchronized void setHighlightResult(HighlightResultObject highlightResult) {
        this.mHighlightResult = highlightResult;
    }

    public synchronized void clearVariables() {
        mHighlightResult = null;
    }
}
