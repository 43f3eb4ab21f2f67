// Stand-in for the Twitter Kit tweet composer: the screen closes at once, posting nothing. Its intent
// carries the text as EXTRA_TEXT.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.twitter.sdk.android.core.TwitterSession;

public class ComposerActivity extends Activity {

    public static final String EXTRA_TEXT = "com.twitter.sdk.android.tweetcomposer.TEXT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public static class Builder {
        private final Context mContext;
        private String mText;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder session(TwitterSession session) {
            return this;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public Intent createIntent() {
            return new Intent(mContext, ComposerActivity.class).putExtra(EXTRA_TEXT, mText);
        }
    }
}
