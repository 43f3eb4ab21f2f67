// Stand-in for the sharekit Buzz connector: constructed from its keys and callback URL; connects nowhere.
package com.beldabex.android.sharekit.connectors;

public class BuzzConnector {

    public BuzzConnector(String consumerKey, String consumerSecret, String callbackUrl) {
    }
}
