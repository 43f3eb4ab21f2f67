/*
 * Holds one comment record with its ids, status and timestamp text; only the comment and status
 * have getters.
 */
package ch.nth.cityhighlights.models.city;

public class CityCommnet {

    int id;
    String comment;
    String status;
    int city_id;
    int user_id;
    String last_modified;


    public CityCommnet() {
    }


    public String getComment() {
		return comment;
	}

	public String getStatus() {
		return status;
	}
}
