// Stand-in for the sharekit Digg connector: constructed from its keys and callback URL; connects nowhere.
package com.beldabex.android.sharekit.connectors;

public class DiggConnector {

    public DiggConnector(String consumerKey, String consumerSecret, String callbackUrl) {
    }
}
