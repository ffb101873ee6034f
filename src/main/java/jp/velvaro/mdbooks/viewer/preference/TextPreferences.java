/*
 * Wraps the "mdb_viewer_text" shared preferences, seeding their defaults from the text preferences
 * XML the first time any instance is built in the process. Each getter reads the stored value
 * again on every call, so a change made on the settings screen shows up on the next call. String
 * settings are upper-cased and matched to enum constant names.
 */
package jp.velvaro.mdbooks.viewer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.util.Locale;

import jp.velvaro.mdbooks.viewer.R;

public class TextPreferences {

    /**
     * Static, so defaults are written by the first constructor call only and later instances skip
     * the step.
     */
    private static boolean initialized = false;

    static final int preferencesXml = R.xml.mdb_viewer_text_preferences;

    private SharedPreferences prefs;

    public enum Typeface {
        DEFAULT,
        SERIF,
        SANS_SERIF,
    }

    public enum ColorScheme {
        WHITE,
        SEPIA,
        BLACK
    }

    public enum LineSpace {
        NARROW,
        DEFAULT,
        WIDE,
    }

    public enum Margin {
        NARROW,
        DEFAULT,
        WIDE,
    }

    public TextPreferences( Context context ) {
        if ( !initialized ) {
            initialized = true;
            PreferenceManager.setDefaultValues( context, "mdb_viewer_text" , Context.MODE_PRIVATE, preferencesXml, true );
        }
        prefs = context.getSharedPreferences("mdb_viewer_text", Context.MODE_PRIVATE);
    }

    public int getFontSize() {
        // The value is stored in tens, so the default 12 gives a font size of 120.
        int size = prefs.getInt("font_scale_ten", 12);
        return size * 10;
    }

    public ColorScheme getColorScheme() {
        String name = readUpperString("color_scheme");
        // The stored string must name a constant ignoring case; "sepia" becomes SEPIA, while any
        // other value makes valueOf throw.
        return ColorScheme.valueOf(name);
    }

    public LineSpace getLineSpace() {
        String name = readUpperString("line_space");
        return LineSpace.valueOf(name);
    }

    public Margin getMargin() {
        String name = readUpperString("margin");
        return Margin.valueOf(name);
    }

    private String readUpperString(String key) {
        String str = prefs.getString(key, null);
        if ( str != null ) {
            // Locale.US keeps upper-casing the same on every device locale, so a Turkish locale
            // cannot turn "i" into a dotted capital.
            str = str.toUpperCase(Locale.US);
        }
        return str;
    }

}
