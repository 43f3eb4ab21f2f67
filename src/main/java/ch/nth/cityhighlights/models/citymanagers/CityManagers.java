/*
 * Root wrapper for a feed of city managers: each CityManager element sits directly under the root,
 * not inside an extra list element.
 */
package ch.nth.cityhighlights.models.citymanagers;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CityManagers {

	@ElementList(inline=true, required=false)
	List<CityManager> data = new ArrayList<CityManager>();

	public List<CityManager> getData() {
		return data;
	}

	public void setData(List<CityManager> data) {
		this.data = data;
	}
}
