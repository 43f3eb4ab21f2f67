/*
 * Static access to one shared AppConfigFacade for Config, with the built-in default and a bundled
 * assets plist as local sources. setup sets the remote url for every AdManager at once, request
 * fetches and reports to the listener, and get returns the current instance.
 */
package ch.nth.mas;

import ch.nth.android.simpleplist.task.AppConfigFacade;
import ch.nth.networking.hauler.Listener;

class MasConfig {

    private static final AppConfigFacade<Config> sConfigFacade = new AppConfigFacade<Config>(Config.class) {
        {
            setup(null);
        }

        @Override
        public Config getDefaultInstance() {
            return Config.getDefaultConfiguration();
        }

        @Override
        protected String getAssetsFilePath() {
            return "plist/mas-config.plist";
        }
    };

    private MasConfig() {
    }

    public static Config get() {
        return sConfigFacade.get();
    }

    public static int request(Listener<Config> listener) {
        return sConfigFacade.request(listener);
    }

    public static void setup(String remoteUrl) {
        sConfigFacade.setup(remoteUrl);
    }
}
