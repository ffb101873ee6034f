/*
 * Creates HighlightFragment instances with the book stored as a serializable argument under
 * "book", and copies it back into the fragment's field when the fragment starts. create and build
 * set the arguments; injectArguments, called from onCreate, reads them.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;

import jp.velvaro.mdbooks.viewer.Book;

@SuppressWarnings("ALL") public final class HighlightFragmentBuilder {
  /**
   * Every fragment built by one builder gets this same Bundle instance.
   */
  private final Bundle mArguments = new Bundle();

  public HighlightFragmentBuilder(@NonNull Book book) {
    mArguments.putSerializable("book", book);
  }

  @NonNull
  public static HighlightFragment create(@NonNull Book book) {
    return new HighlightFragmentBuilder(book).build();
  }

  public static final void injectArguments(@NonNull HighlightFragment fragment) {
    Bundle args = fragment.getArguments();
    // Fragments made without arguments, or without the book key, throw IllegalStateException.
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }

    if (!args.containsKey("book")) {
      throw new IllegalStateException("required argument book is not set");
    }
    fragment.book = (Book) args.getSerializable("book");
  }

  @NonNull
  public HighlightFragment build() {
    HighlightFragment fragment = new HighlightFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
