/*
 * Builds TocFragment instances with their table of contents stored under the "toc" key of the
 * argument Bundle, and reads it back into the fragment's locators field. create() and build()
 * write the Bundle; injectArguments, called from TocFragment.onCreate, reads it and throws if it
 * is absent.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import jp.velvaro.mdbooks.viewer.model.PageLocator;

public final class TocFragmentBuilder {
  /**
   * build() hands this same Bundle to every fragment it makes, so fragments from one builder share
   * their arguments.
   */
  private final Bundle args = new Bundle();

  public TocFragmentBuilder(@NonNull ArrayList<? extends PageLocator> toc) {
    args.putSerializable("toc", toc);
  }

  @NonNull
  public static TocFragment create(@NonNull ArrayList<? extends PageLocator> toc) {
    return new TocFragmentBuilder(toc).build();
  }

  public static final void injectArguments(@NonNull TocFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    if (!args.containsKey("toc")) throw new IllegalStateException("required argument toc is not set");
    fragment.locators = (java.util.ArrayList<? extends jp.velvaro.mdbooks.viewer.model.PageLocator>) args.getSerializable("toc");
  }

  @NonNull
  public TocFragment build() {
    TocFragment fragment = new TocFragment();
    fragment.setArguments(args);
    return fragment;
  }
}
