/*
 * Wraps the highlight entries under a highlights XML root and picks out those flagged for update.
 */
package ch.nth.cityhighlights.models.highlight.favorites;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "highlights")
public class HFavorites implements Serializable {

	private static final long serialVersionUID = 634671405710164480L;
	/**
	 * Starts as an empty list, so XML with no highlight children still yields a usable list.
	 */
	@ElementList(required = false, inline = true, name = "highlights")
	public List<HFavorite> data = new ArrayList<>();

	public List<HFavorite> getData() {
		return data;
	}

	public void setData(List<HFavorite> data) {
		this.data = data;
	}

	/**
	 * Returns a new list of the entries whose mustUpdate is true, in their original order; a null
	 * list gives an empty result.
	 */
	public List<HFavorite> getHighlightFavoritesToUpdate() {
		List<HFavorite> list = new ArrayList<HFavorite>();

		if (data != null) {
			for (HFavorite highlightInfo : data) {
				if (highlightInfo.isMustUpdate()) {
					list.add(highlightInfo);
				}
			}
		}

		return list;
	}
}
