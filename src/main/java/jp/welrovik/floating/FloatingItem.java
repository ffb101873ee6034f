/*
 * Immutable menu entry of title and image; FloatingMenuBar shows a button when the title is
 * non-null, else a plain image.
 */
package jp.welrovik.floating;

import android.graphics.drawable.Drawable;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class FloatingItem {

  private final String title;

  private final Drawable image;

  FloatingItem(String title, Drawable image) {
    this.title = title;
    this.image = image;
  }

}
