/*
 * Gson fills the annotated fields by their JSON keys, and the nested Picture and Data classes by
 * their field names data and url. An absent key leaves its field null.
 */
package ch.nth.cityhighlights.models.facebook;

import com.google.gson.annotations.SerializedName;

/**
 * The Graph API "me" answer (id, name, email, gender and, when the answer has it, picture), read
 * with Gson.
 */
public class FacebookUser {

    @SerializedName("id")
    private String userId;

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("gender")
    private String gender;

    @SerializedName("picture")
    private Picture picture;

    /**
     * Mirrors the nested JSON shape "picture": {"data": {"url": ...}}.
     */
    private static class Picture {
        Data data;
    }

    private static class Data {
        String url;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    /**
     * The profile picture URL of the answer's picture.data.url; null when the answer has none.
     */
    public String getUserPictureUrl() {
        return picture != null && picture.data != null ? picture.data.url : null;
    }
}
