/*
 * A plain mutable holder with no validation. Every field starts as null and is filled only through
 * its setter, so a contact whose address is incomplete leaves those fields null, and whoever reads
 * it has to handle that.
 */
package ch.nth.cityhighlights.models.postcard;

/**
 * A postcard recipient taken from a phone contact's name and postal address.
 */
public class PostcardContactData {

    private String firstName;
    private String lastName;
    private String street;
    private String city;
    /**
     * Kept as a String, so postal codes with letters or leading zeros pass through unchanged.
     */
    private String zip;
    private String country;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
