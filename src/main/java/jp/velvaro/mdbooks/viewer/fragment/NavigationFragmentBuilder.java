/*
 * Creates NavigationFragment instances with the book, the contents list and the two feature flags
 * stored as arguments, and copies them back into the fragment's fields when it starts. The Bundle
 * keys are "book", "toc", "bookmark" and "text", while the fields are book, toc, bookmarkEnabled
 * and textEnabled; injectArguments maps one set onto the other.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

@SuppressWarnings("ALL") public final class NavigationFragmentBuilder {
  /**
   * Every fragment built by one builder gets this same Bundle instance.
   */
  private final Bundle mArguments = new Bundle();

  public NavigationFragmentBuilder(@NonNull Book book, boolean bookmarkEnabled, boolean textEnabled, @NonNull ArrayList<? extends PageLocator> toc) {
    mArguments.putSerializable("book", book);
    mArguments.putBoolean("bookmark", bookmarkEnabled);
    mArguments.putBoolean("text", textEnabled);
    // The contents list is stored as a Serializable, so its elements must also be serializable
    // when the Bundle is saved.
    mArguments.putSerializable("toc", toc);
  }

  @NonNull
  public static NavigationFragment create(@NonNull Book book, boolean bookmarkEnabled, boolean textEnabled, @NonNull ArrayList<? extends PageLocator> toc) {
    return new NavigationFragmentBuilder(book, bookmarkEnabled, textEnabled, toc).build();
  }

  public static final void injectArguments(@NonNull NavigationFragment fragment) {
    Bundle args = fragment.getArguments();
    // Each key is checked before it is read, and any missing one throws IllegalStateException. A
    // false flag still counts as set, because containsKey tests for the key, not its value.
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }

    if (!args.containsKey("bookmark")) {
      throw new IllegalStateException("required argument bookmark is not set");
    }
    fragment.bookmarkEnabled = args.getBoolean("bookmark");
    if (!args.containsKey("book")) {
      throw new IllegalStateException("required argument book is not set");
    }
    fragment.book = (Book) args.getSerializable("book");
    if (!args.containsKey("toc")) {
      throw new IllegalStateException("required argument toc is not set");
    }
    fragment.toc = (ArrayList<? extends PageLocator>) args.getSerializable("toc");
    if (!args.containsKey("text")) {
      throw new IllegalStateException("required argument text is not set");
    }
    fragment.textEnabled = args.getBoolean("text");
  }

  @NonNull
  public NavigationFragment build() {
    NavigationFragment fragment = new NavigationFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
