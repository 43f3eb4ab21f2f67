/*
 * Maps one travelling-type reference id from XML with Simple XML; when the element is absent the
 * field stays 0, and unknown elements are ignored.
 */
package ch.nth.cityhighlights.models.highlight.results;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class HTravellingType implements Serializable {
	private static final long serialVersionUID = -307802795179175360L;
	
	@Element(name = "travellingTypeRefId", required = false)
	private int travellingTypeRefId;

	public int getTravellingTypeRefId() {
		return travellingTypeRefId;
	}

	public void setTravellingTypeRefId(int travellingTypeRefId) {
		this.travellingTypeRefId = travellingTypeRefId;
	}
}
