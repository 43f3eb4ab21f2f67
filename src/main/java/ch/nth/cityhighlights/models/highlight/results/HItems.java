/*
 * Wraps a list of highlight entries for Simple XML, which reads them inline under the root element
 * and, with strict off, ignores elements it does not map.
 */
package ch.nth.cityhighlights.models.highlight.results;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "highlights", strict = false)
public class HItems implements Serializable {
	private static final long serialVersionUID = -6622334455667788177L;
	
	@ElementList(name="highlights", inline=true, required=false)
	public List<HItem> data;
	
	/**
	 * Starts with an empty list rather than null.
	 */
	public HItems() {
		this.data = new ArrayList<HItem>();
	}
	
	public HItems(List<HItem> data) {
		this.data = data;
	}
	
	public List<HItem> getData() {
    	return this.data;
    }
    
    public void setData(List<HItem> data) {
    	this.data = data;
    }
}
