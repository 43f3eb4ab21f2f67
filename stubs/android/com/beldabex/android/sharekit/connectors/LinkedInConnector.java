// Stand-in for the sharekit LinkedIn connector: constructed from its keys and callback URL; connects nowhere.
package com.beldabex.android.sharekit.connectors;

public class LinkedInConnector {

    public LinkedInConnector(String consumerKey, String consumerSecret, String callbackUrl) {
    }
}
