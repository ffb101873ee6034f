/*
 * Fragment with a dim background screen, a header that slides in from the top and a menu bar that
 * slides in from the bottom. All three start hidden until setOpen(true) animates them in.
 * onCreateView must run before setOpen, which uses its views. While the menu is open, touching the
 * screen closes it. onOpened and onClosed run after each animation ends.
 */
package jp.welrovik.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import icepick.Icepick;
import lombok.Getter;

public class FloatingMenuFragment extends Fragment {

  @Getter
  private boolean open;

  private View screen;

  @Getter
  private FloatingHeader header;

  @Getter
  private FloatingMenuBar menuBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Icepick.restoreInstanceState(this, savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    Icepick.saveInstanceState(this, outState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The views are rebuilt hidden, so the flag is reset to match them.
    open = false;

    View view = inflater.inflate(R.layout.fragment_floating_menu, container, false);

    // set up background view
    screen = view.findViewById(R.id.screen);
    screen.setAlpha(0.0f);
    // While open, a touch on the screen is consumed and closes the menu; while closed, returning
    // false leaves the event unconsumed.
    screen.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (open) {
          setOpen(false);
          return true;
        } else {
          return false;
        }
      }
    });

    header = new FloatingHeader((ViewGroup) view.findViewById(R.id.header));
    // The layout-param height is used because views are not measured yet; a 56px header starts at
    // translationY -56, just above the top.
    header.getHeader().setTranslationY(-header.getHeader().getLayoutParams().height);

    menuBar = new FloatingMenuBar((LinearLayout) view.findViewById(R.id.footer));
    menuBar.getLayout().setTranslationY(menuBar.getLayout().getLayoutParams().height);

    return view;
  }

  public void setOpen(boolean open) {
    // A call with the current state does nothing, so no second animation starts.
    if (open == this.open) {
      return;
    }
    this.open = open;

    AnimatorSet animatorSet = new AnimatorSet();
    if (open) {
      animatorSet.playTogether(
          ObjectAnimator.ofFloat(header.getHeader(), "translationY", -header.getHeader().getHeight(), 0),
          ObjectAnimator.ofFloat(menuBar.getLayout(), "translationY", menuBar.getLayout().getHeight(), 0),
          ObjectAnimator.ofFloat(screen, "alpha", 0, 0.3f)
      );
    } else {
      animatorSet.playTogether(
          ObjectAnimator.ofFloat(header.getHeader(), "translationY", 0, -header.getHeader().getHeight()),
          ObjectAnimator.ofFloat(menuBar.getLayout(), "translationY", 0, menuBar.getLayout().getHeight()),
          ObjectAnimator.ofFloat(screen, "alpha", 0.3f, 0)
      );
    }
    animatorSet.setDuration(200)
        .addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            // This reads the captured parameter, not the field, so each animation reports the
            // state it was started for.
            if (open) {
              onOpened();
            } else {
              onClosed();
            }
          }
        });
    animatorSet.start();

  }

  protected void onOpened() {
  }

  protected void onClosed() {
  }

}
