/*
 * Tints drawables with one color: the icons of a menu and the current drawable of an ImageView.
 * The menu color can be given directly or read from a color attribute resolved in a given theme.
 * Each drawable is wrapped and mutated before tinting, then set back on its owner.
 */
package jp.velvaro.mdviewer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.StyleRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

public class TintUtils {

    public static void tintMenuFromAttr(Context context, @StyleRes int theme, Menu menu, @AttrRes int attr) {
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, theme);
        // The attribute is resolved against the given theme, not the context's own; if the theme
        // does not define it, the color falls back to transparent.
        TypedArray ta = themeWrapper.obtainStyledAttributes(new int[] { attr });
        @ColorInt int color = ta.getColor(0, Color.TRANSPARENT);
        ta.recycle();

        tintMenu(menu, color);
    }

    public static void tintMenu(Menu menu, @ColorInt int color) {
        // Only items directly in this menu are visited; items inside submenus are not tinted.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();
            if (drawable != null) {
                // mutate() gives this drawable its own state, so the tint does not spread to other
                // users of the same resource. setIcon is still needed because wrap may return a
                // different object.
                drawable = DrawableCompat.wrap(drawable).mutate();
                DrawableCompat.setTint(drawable, color);
                item.setIcon(drawable);
            }
        }
    }

    public static void tintImageView(ImageView imageView, @ColorInt int color) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) return;

        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, color);
        imageView.setImageDrawable(drawable);
    }
}
