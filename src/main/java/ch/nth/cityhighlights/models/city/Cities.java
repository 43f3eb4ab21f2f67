/*
 * Wraps a list of City objects as the root of a Simple XML document, read from repeated inline
 * city elements, and looks up a city by its id.
 */
package ch.nth.cityhighlights.models.city;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Cities implements Serializable{
   
@ElementList(inline=true, required=false)
List<City> data;

public Cities() {
	data = new ArrayList<City>();
	
}
public Cities(List<City> cityList) {
	this.data = cityList;
	
}

public List<City> getCityList() {
	return data;
}

public List<City> getData() {
    return data;
}

public void setData(List<City> data) {
    this.data = data;
}

/**
 * Scans the list in order and returns the first city with this id, or null when none matches.
 */
public City findCityById(int cityId){
    for (City city:data){
        if (city.getCityId()==cityId) return city;
    }
    return null;
}
}
