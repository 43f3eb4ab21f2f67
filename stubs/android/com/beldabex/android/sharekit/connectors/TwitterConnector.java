// Stand-in for the sharekit Twitter connector: constructed from its keys, callback URL and optional
// credentials file path; connects nowhere.
package com.beldabex.android.sharekit.connectors;

public class TwitterConnector {

    public TwitterConnector(String consumerKey, String consumerSecret, String callbackUrl) {
    }

    public TwitterConnector(String consumerKey, String consumerSecret, String callbackUrl, String credentialsFilePath) {
    }
}
