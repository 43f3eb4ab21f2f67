// Stand-in for the Facebook SDK GraphResponse: the stand-in Graph answers without error.
package com.facebook;

public final class GraphResponse {

    GraphResponse() {
    }

    public FacebookException getError() {
        return null;
    }
}
