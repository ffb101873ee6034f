/*
 * Fills a LinearLayout with one view per FloatingItem and reports clicks, by position, to a single
 * listener. Titled items become inflated buttons with a tinted top icon, and untitled items with
 * an image become plain image views. Each view is tagged with its child index, which onClick reads
 * back and findViewByTag searches for.
 */
package jp.welrovik.floating;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import lombok.Getter;
import lombok.Setter;

public class FloatingMenuBar implements View.OnClickListener {

  @Getter
  private LinearLayout layout;

  @Setter
  private OnClickListener listener;

  private FloatingItem[] items;

  public interface OnClickListener {
    void onItemClick(FloatingMenuBar menuBar, int index);
  }

  public FloatingMenuBar(LinearLayout layout) {
    this.layout = layout;
  }

  public void setItems(FloatingItem... items) {
    this.items = items;

    // Old views go first, so passing null or no items leaves the bar empty.
    layout.removeAllViews();

    if (items == null) {
      return;
    }

    for (FloatingItem item : items) {
      if (item.getTitle() != null) {
        Drawable image = null;
        if (item.getImage() != null) {
          // The wrapped, mutated copy takes the tint without changing state shared with the item's
          // original drawable.
          image = DrawableCompat.wrap(item.getImage()).mutate();
          DrawableCompat.setTintList(image, layout.getResources().getColorStateList(R.color.floating_menu_button_image));
        }

        Button button = (Button) LayoutInflater.from(layout.getContext()).inflate(R.layout.floating_menu_button, layout, false);
        button.setText(item.getTitle());
        button.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
        button.setOnClickListener(this);
        // The child count before adding equals this view's index in the layout. Items with neither
        // title nor image add no view, so for items [A, empty, B], B is tagged 1, not 2.
        button.setTag(layout.getChildCount());
        layout.addView(button);
      } else if (item.getImage() != null) {
        ImageView image = new ImageView(getLayout().getContext());
        image.setImageDrawable(item.getImage());
        image.setTag(layout.getChildCount());
        layout.addView(image);
      }
    }
  }

  public View findViewByTag(int tag) {
    return layout.findViewWithTag(tag);
  }

  @Override
  public void onClick(View v) {
    int index = (int) v.getTag();

    if (listener != null) {
      listener.onItemClick(this, index);
    }
  }
}
