// Renderer stand-in: a plain replacement, under Robolectric, for the native process start-up behind
// Mars. The renderer "starts" at once and asks for the fonts, which are recorded, not loaded.
package jp.welvimex.android.mars.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@DoNotInstrument
@Implements(value = Mars.class, isInAndroidSdk = false)
public class ShadowMars {
    /** The font files the renderer was given. */
    public static final List<String> fonts = new ArrayList<>();

    @Resetter
    public static void reset() {
        fonts.clear();
    }

    @Implementation
    protected static void nativeInit() {
        ReflectionHelpers.callStaticMethod(Mars.class, "onRendererProcessStartup");
    }

    @Implementation
    protected static void nativeRegisterCustomFont(String fontPath, boolean isEncrypted) {
        // isEncrypted is ignored; the path is only added to fonts, which reset empties between
        // tests.
        fonts.add(fontPath);
    }
}
