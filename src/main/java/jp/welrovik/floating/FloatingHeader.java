/*
 * Wraps the header view group and lets callers change the image in its centerImage child.
 */
package jp.welrovik.floating;

import android.support.annotation.DrawableRes;
import android.view.ViewGroup;
import android.widget.ImageView;

import lombok.Getter;

@Getter
public class FloatingHeader {

  private ViewGroup header;

  FloatingHeader(ViewGroup header) {
    this.header = header;
  }

  /**
   * Looks up the child on every call instead of caching it.
   */
  public void setCenterImage(@DrawableRes int resId) {
    ((ImageView) header.findViewById(R.id.centerImage)).setImageResource(resId);
  }
}
