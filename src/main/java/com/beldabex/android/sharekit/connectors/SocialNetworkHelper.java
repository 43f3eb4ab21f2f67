package com.beldabex.android.sharekit.connectors;

/**
 * Collection of alternative "constructors" that create and configure connector objects.
 */
public class SocialNetworkHelper {

    /**
     * A Twitter connector will be created from the given parameters.
     *
     * @param consumerKey    The consumer key of this application as assigned by Twitter.
     * @param consumerSecret The consumer secret of this application as assigned by Twitter.
     * @param callbackUrl    Custom callback url
     * @return the new connector
     */
    public static TwitterConnector createTwitterConnector(String consumerKey, String consumerSecret, String callbackUrl) {
        // The three-argument form leaves the credentials file path to whatever default the
        // TwitterConnector constructor applies; use the four-argument overload to choose where
        // credentials are stored.
        return new TwitterConnector(consumerKey, consumerSecret, callbackUrl);
    }

    /**
     * A Twitter connector will be created from the given parameters.
     *
     * @param consumerKey         The consumer key of this application as assigned by Twitter.
     * @param consumerSecret      The consumer secret of this application as assigned by Twitter.
     * @param callbackUrl         Custom callback url
     * @param credentialsFilePath the path to the credentials file
     * @return the new connector
     */
    public static TwitterConnector createTwitterConnector(String consumerKey, String consumerSecret, String callbackUrl, String credentialsFilePath) {
        // Every argument is passed through unchecked, so a null key, secret, URL or path reaches
        // the connector as is and any validation happens there.
        return new TwitterConnector(consumerKey, consumerSecret, callbackUrl, credentialsFilePath);
    }

    /**
     * A Buzz connector will be created from the given parameters.
     *
     * @param consumerKey    The consumer key of this application as assigned by Google Buzz.
     * @param consumerSecret The consumer secret of this application as assigned by Google Buzz.
     * @param callbackUrl    Custom callback url
     * @return the new connector
     */
    public static BuzzConnector createBuzzConnector(String consumerKey, String consumerSecret, String callbackUrl) {
        // Each call builds a fresh connector; no instance is cached or shared, so two calls with
        // the same keys yield two independent objects.
        return new BuzzConnector(consumerKey, consumerSecret, callbackUrl);
    }

    /**
     * A LinkedIn connector will be created from the given parameters.
     *
     * @param consumerKey    The consumer key of this application as assigned by LinkedIn.
     * @param consumerSecret The consumer secret of this application as assigned by LinkedIn
     * @param callbackUrl    Custom callback url
     * @return the new connector
     */
    public static LinkedInConnector createLinkedInConnector(String consumerKey, String consumerSecret, String callbackUrl) {
        // The argument order is key, secret, callback; swapping key and secret still compiles
        // because all three are Strings.
        return new LinkedInConnector(consumerKey, consumerSecret, callbackUrl);
    }

    /**
     * A Digg connector will be created from the given parameters.
     *
     * @param consumerKey    The consumer key of this application as assigned by Digg.
     * @param consumerSecret The consumer secret of this application as assigned by Digg.
     * @param callbackUrl    Custom callback url
     * @return the new connector
     */
    public static DiggConnector createDiggConnector(String consumerKey, String consumerSecret, String callbackUrl) {
        // The returned object is the concrete DiggConnector type, so callers keep access to its
        // specific methods without casting.
        return new DiggConnector(consumerKey, consumerSecret, callbackUrl);
    }

}
