/*
 * Wraps a packed Android color with a flag that tells whether any color was set. The shared empty
 * instance has no color and stores white only as a placeholder value, while rgb and argb build
 * colored instances through Color.argb.
 */
package jp.welvimex.android.mars.core.setting;

import android.graphics.Color;

public class ContentColor {

    public static final ContentColor empty = new ContentColor();

    public static final ContentColor black = ContentColor.rgb(0, 0, 0);

    private int argb;

    private boolean hasColor;

    private ContentColor(int argb) {
        this.argb = argb;
        this.hasColor = true;
    }

    private ContentColor() {
        this.argb = Color.WHITE;
        this.hasColor = false;
    }

    public static ContentColor rgb(int red, int green, int blue) {
        return ContentColor.argb(0xff, red, green, blue);
    }

    public static ContentColor argb(int alpha, int red, int green, int blue) {
        return new ContentColor(Color.argb(alpha, red, green, blue));
    }

    public int getAlpha() {
        return Color.alpha(argb);
    }

    public int getRed() {
        return Color.red(argb);
    }

    public int getGreen() {
        return Color.green(argb);
    }

    public int getBlue() {
        return Color.blue(argb);
    }

    public boolean hasColor() {
        return hasColor;
    }

    /**
     * Packs the channels in RGBA order, unlike the ARGB value held in argb; for example rgb(0x12,
     * 0x34, 0x56) gives 0x123456FF.
     */
    public int toInt() {
        return (getRed() << 24) | (getGreen() << 16) | (getBlue() << 8) | getAlpha();
    }

}
