// Stand-in for the Twitter Kit User model: the plain account fields the app reads.
package com.twitter.sdk.android.core.models;

public class User {

    public final long id;
    public final String screenName;
    public final String name;
    public final String email;
    public final String profileImageUrl;

    public User(long id, String screenName, String name, String email, String profileImageUrl) {
        this.id = id;
        this.screenName = screenName;
        this.name = name;
        this.email = email;
        this.profileImageUrl = profileImageUrl;
    }
}
