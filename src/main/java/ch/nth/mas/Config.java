/*
 * Maps the ad configuration read by the plist parser, which may place the values at the root or in
 * a nested mas dictionary; when that dictionary is present, every getter reads from it instead.
 * getAds returns a fresh list holding only enabled ads. getTotalWeight sums the same ads with a
 * zero weight counted as 1, to match the draw in AdManager.getAd. getDefaultConfiguration builds
 * the configuration used when there is no url, when a request fails, and as the facade default.
 */
package ch.nth.mas;

import ch.nth.simpleplist.annotation.Dictionary;
import ch.nth.simpleplist.annotation.Property;
import ch.nth.simpleplist.annotation.QuasiArray;
import ch.nth.simpleplist.annotation.QuasiMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
class Config {

    /**
     * Orders ads by ascending priority, so priority 1 sorts before 5.
     */
    static final Comparator<Ad> adsComparator = new Comparator<Ad>() {
        @Override
        public int compare(Ad lhs, Ad rhs) {
            return lhs.priority - rhs.priority;
        }
    };

    public int getRefresh() {
        return config != null ? config.refresh : refresh;
    }

    public List<Ad> getAds() {
        List<Ad> ads = this.config != null ? this.config.ads : this.ads;
        // Working on a copy means removing disabled ads never alters the parsed list.
        List<Ad> enabledAds = new ArrayList<>();
        if (ads != null) {
            enabledAds.addAll(ads);
            for (Iterator<Ad> iterator = enabledAds.iterator(); iterator.hasNext(); ) {
                if (!iterator.next().isEnabled()) {
                    iterator.remove();
                }
            }
        }
        return enabledAds;
    }

    public Map<String, String> getExtras() {
        return config != null ? config.extras : extras;
    }

    static Config getDefaultConfiguration() {
        Map<String, String> extras = new HashMap<>();
        extras.put("url", "http://ads.example/api/ad_api.jsp");

        Ad ad = new Ad();
        ad.enabled = true;
        ad.name = "MAS";
        ad.type = "mas";
        ad.extras = extras;

        Config configuration = new Config();
        // A refresh of 0 schedules no further cycle after this ad is requested.
        configuration.refresh = 0;
        List<Ad> ads = new ArrayList<>();
        ads.add(ad);
        configuration.ads = ads;

        return configuration;
    }

    int getTotalWeight() {
        List<Ad> ads = this.config != null ? this.config.ads : this.ads;
        if (ads == null) return 0;
        int totalWeight = 0;
        for (Ad ad : ads) {
            if (!ad.enabled) continue;
            int w = ad.weight;
            if (w == 0) w = 1;
            totalWeight += w;
        }
        return totalWeight;
    }

    @Dictionary(name = "mas", required = false)
    private Config config;

    @Property(name = "refresh", stringCompatibility = true, required = false)
    private int refresh;

    @QuasiArray(name = "ads", clazz = Ad.class, strict = false, dictionary = true, required = false)
    private List<Ad> ads;

    @QuasiMap(name = "extras", clazz = String.class, strict = false, required = false)
    private Map<String, String> extras;

    public static class Ad {
        @Property(name = "enabled", stringCompatibility = true, required = false)
        private boolean enabled = true;

        @Property(name = "type", required = false)
        private String type; // e.g. "admob" or "mas"

        @Property(name = "name", required = false)
        private String name;

        @Property(name = "weight", stringCompatibility = true, required = false)
        private int weight;

        @Property(name = "priority", stringCompatibility = true, required = false)
        private int priority;

        @Dictionary(name = "fallback", required = false)
        private Ad fallback;

        @QuasiMap(name = "extras", clazz = String.class, strict = false, required = false)
        private Map<String, String> extras;

        public boolean isEnabled() {
            return enabled;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public int getWeight() {
            return weight;
        }

        public int getPriority() {
            return priority;
        }

        public Ad getFallback() {
            return fallback;
        }

        public Map<String, String> getExtras() {
            return extras;
        }

    }

}
