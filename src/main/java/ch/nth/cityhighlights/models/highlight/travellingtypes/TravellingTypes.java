/*
 * Maps a "travellingTypes" XML root for the Simple XML framework and collects its TravellingType
 * child elements into one list.
 */
package ch.nth.cityhighlights.models.highlight.travellingtypes;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "travellingTypes")
public class TravellingTypes {

	/**
	 * Inline, so each entry sits directly under the root with no wrapping list element.
	 */
	@ElementList(inline = true)
	public List<TravellingType> data;

	public TravellingTypes() {
		// Starts empty so getData returns a list, not null, before any parsing.
		data = new ArrayList<TravellingType>();
	}

	/**
	 * @return the data
	 */
	public List<TravellingType> getData() {
		return data;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(List<TravellingType> data) {
		this.data = data;
	}

}
