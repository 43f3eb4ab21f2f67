/*
 * An immutable value set once through the constructor, with no setters. photoUri may be null for a
 * contact without a picture, so callers must check it before loading an image.
 */
package ch.nth.cityhighlights.models.invite;

import android.net.Uri;

/**
 * A phone contact that can be invited: name, e-mail address and an optional photo.
 */
public class Contact {

    private Uri photoUri;
    private String name;
    private String email;

    public Contact(Uri photoUri, String name, String email) {
        this.photoUri = photoUri;
        this.name = name;
        this.email = email;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
