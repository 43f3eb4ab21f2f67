package ch.nth.mas;

/**
 * Wrapper class for resources, required when building AAR archives.
 * 
 */
public final class R {
    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static final int masAppId = 2130837788;

        public static final int masConfigUrl = 2130837789;

        public static final int masInline = 2130837790;

        public static final int masSubPlace = 2130837791;
    }

    public static final class styleable {

        private styleable() {
        }

        public static final int[] AdView = {
                2130837788, 2130837789, 2130837790, 2130837791
        };

        public static final int AdView_masAppId = 0;

        public static final int AdView_masConfigUrl = 1;

        public static final int AdView_masInline = 2;

        public static final int AdView_masSubPlace = 3;
    }
}
