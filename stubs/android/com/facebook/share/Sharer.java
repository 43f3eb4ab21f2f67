// Stand-in for the Facebook SDK Sharer: the share result type.
package com.facebook.share;

public interface Sharer {

    /**
     * No post id, unlike the SDK.
     */
    final class Result {
    }
}
