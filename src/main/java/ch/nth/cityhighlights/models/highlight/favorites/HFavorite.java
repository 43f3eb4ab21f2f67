/*
 * Holds one highlight's state read from a highlight XML element, such as the favorite and
 * inappropriate flags, ratings and counts, and turns it into content values for the highlight info
 * table. Flags arrive as integers, and the boolean getters treat only 1 as true. All fields are
 * optional in the XML and default to 0, false or null.
 */
package ch.nth.cityhighlights.models.highlight.favorites;

import android.content.ContentValues;

import ch.nth.cityhighlights.db.DatabaseContract;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "highlight")
public class HFavorite implements Serializable, DatabaseContract.HighlightInfoEntry {

	private static final long serialVersionUID = 4275511166007101685L;

	/**
	 * 1 means flagged; isInappropriate returns false for 0, 2 or any other value.
	 */
	@Attribute(name = "inappropriate", required = false)
	private int inappropriate;

	@Attribute(name = "id", required = false)
	private int id;

	@Attribute(name = "highlightId", required = false)
	private String highlightId;

	/**
	 * Favorite flag as an integer; setIsFav and setFav both write it, and isFav is true only for
	 * 1.
	 */
	@Attribute(name = "isFav", required = false)
	private int isFav;

	@Attribute(name = "rate", required = false)
	private float rate;

	@Attribute(name = "avgRate", required = false)
	private float avgRate;

	@Attribute(name = "commentCount", required = false)
	private int commentCount;

	@Attribute(name = "secretTipCount", required = false)
	private int secretTipCount;

	/**
	 * Read from a child element, unlike the other fields, which are attributes; HFavorites selects
	 * entries by it.
	 */
	@Element(name = "mustUpdate", required = false)
	private boolean mustUpdate;

	@Attribute(name = "reportHighlight", required = false)
	private String reportHighlight;

	public int getIsFav() {
		return isFav;
	}

	public void setIsFav(int isFav) {
		this.isFav = isFav;
	}

	public int getInappropriate() {
		return inappropriate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getHighlightId() {
		return highlightId;
	}

	public void setHighlightId(String highlightId) {
		this.highlightId = highlightId;
	}

	public boolean isInappropriate() {
		return inappropriate == 1;
	}

	public void setInappropriate(int inappropriate) {
		this.inappropriate = inappropriate;
	}

	public boolean isFav() {
		return isFav == 1;
	}

	public void setFav(int isFav) {
		this.isFav = isFav;
	}

	public float getRate() {
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}

	public float getAvgRate() {
		return avgRate;
	}

	public void setAvgRate(float avgRate) {
		this.avgRate = avgRate;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getSecretTipCount() {
		return secretTipCount;
	}

	public void setSecretTipCount(int secretTipCount) {
		this.secretTipCount = secretTipCount;
	}

	public boolean isMustUpdate() {
		return mustUpdate;
	}

    public void setMustUpdate(boolean must_update) {
        this.mustUpdate = must_update;
    }

	public String getReportHighlight() {
		return reportHighlight;
	}

	public void setReportHighlight(String reportHighlight) {
		this.reportHighlight = reportHighlight;
	}

    /**
     * Writes the flags, ratings, counts and report text under snake_case column names, turning
     * mustUpdate into should_update 1 or 0; id and highlightId are not included, so these values
     * carry no row key.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("inappropriate", getInappropriate());
        values.put("is_fav", getIsFav());
        values.put("rate", getRate());
        values.put("avg_rate", getAvgRate());
        values.put("comment_count", getCommentCount());
        values.put("secret_tip_count", getSecretTipCount());
        values.put("should_update", isMustUpdate() ? 1 : 0);
        values.put("report_highlight", getReportHighlight());
        return values;
    }

}
