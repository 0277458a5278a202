package fonts;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The app-wide default font: a font file in the assets and the attribute that names a font in
 * layouts and styles. Handed on to Calligraphy's {@link CalligraphyConfig}.
 */
public class FontConfig {

    private final CalligraphyConfig config;

    private FontConfig(CalligraphyConfig config) {
        this.config = config;
    }

    /** Makes the config the one every {@link FontContextWrapper} applies. */
    public static void initDefault(FontConfig config) {
        CalligraphyConfig.initDefault(config.config);
    }

    public static class Builder {

        private final CalligraphyConfig.Builder builder = new CalligraphyConfig.Builder();

        /** Path of the default font file, relative to the assets folder. */
        public Builder setFontPath(String fontPath) {
            builder.setDefaultFontPath(fontPath);
            return this;
        }

        /** The attribute (such as R.attr.fontPath) that gives a view's font path. */
        public Builder setFontAttrId(int fontAttrId) {
            builder.setFontAttrId(fontAttrId);
            return this;
        }

        public FontConfig build() {
            return new FontConfig(builder.build());
        }
    }
}
