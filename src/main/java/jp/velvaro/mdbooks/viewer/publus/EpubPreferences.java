/*
 * Turns the user's text preferences into settings on the reader's Configuration. applyTo calls a
 * set of private getters, each of which reads the current choice from TextPreferences again and
 * maps it to a colour, line height or margin set. No value is cached, so calling applyTo again
 * picks up changed preferences.
 */
package jp.velvaro.mdbooks.viewer.publus;

import android.content.Context;
import android.util.DisplayMetrics;

import com.talbeza.bookreader.Configuration;
import com.talbeza.bookreader.MarginSet;

import jp.velvaro.mdbooks.viewer.preference.TextPreferences;

class EpubPreferences {

    private final int defaultFontSize = 25;

    private TextPreferences textPreferences;
    private float density;

    public EpubPreferences( Context context ) {
        textPreferences = new TextPreferences( context );

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
    }

    public void applyTo( Configuration conf) {
        conf.setFontSize( getFontSize() );
        conf.setShadowColor( getBackgroundColor() );
        conf.setBgColor( getTextColor() );
        // WHITE gives a background of 0, which becomes -1 here; SEPIA instead passes 0xFFF4ECD5.
        conf.setHighlightColor( getBackgroundColor() == 0 ? -1 : getBackgroundColor() );
        conf.setLineHeight( getLineSpacing() );
        conf.setMargins( getMarginSet() );
    }

    /**
     * Colours are packed ARGB ints with full alpha; WHITE and unmatched schemes give 0.
     */
    private int getBackgroundColor() {
        switch( textPreferences.getColorScheme() ) {
            case WHITE: return 0;
            case SEPIA: return 0xFFF4ECD5;
            case BLACK: return 0xFF040404;
            default: return 0;
        }
    }

    /**
     * Text colours pair with getBackgroundColor by scheme; WHITE again gives 0.
     */
    private int getTextColor() {
        switch( textPreferences.getColorScheme() ) {
            case WHITE: return 0;
            case SEPIA: return 0xFF1A0D04;
            case BLACK: return 0xFFA0A0A0;
            default: return 0;
        }
    }

    private int getFontSize() {
        return textPreferences.getFontSize();
    }

    private float getLineSpacing() {
        // NARROW and WIDE give 1.2 and 1.6; DEFAULT and any unmatched value both give -1.
        switch( textPreferences.getLineSpace() ) {
            case NARROW: return 1.2f;
            case DEFAULT: return -1f;
            case WIDE: return 1.6f;
            default: return -1f;
        }
    }

    private MarginSet getMarginSet() {
        // Each choice uses the same margin on all four sides: 20, 25 or 30.
        switch( textPreferences.getMargin() ) {
            case NARROW: return new MarginSet(20, 20, 20, 20);
            case DEFAULT: return new MarginSet(25, 25, 25, 25);
            case WIDE: return new MarginSet(30, 30, 30, 30);
            default: return null;
        }
    }

}
