/*
 * Creates ShelfFragment instances with an arguments Bundle and copies that Bundle back into the
 * fragment's fields. The keys "secret", "shelfId" and the optional "seriesId" must match between
 * building and injecting.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;
import android.support.annotation.NonNull;

public final class ShelfFragmentBuilder {
  private final Bundle mArguments;

  /**
   * Both required values are set here, so any fragment made by build passes the required checks in
   * injectArguments.
   */
  public  ShelfFragmentBuilder(boolean secret, long shelfId) {
    mArguments = new Bundle();
    mArguments.putBoolean("secret", secret);
    mArguments.putLong("shelfId", shelfId);
  }

  @NonNull
  public static ShelfFragment newInstance(boolean secret, long shelfId) {
    return new ShelfFragmentBuilder(secret, shelfId).build();
  }

  public ShelfFragmentBuilder setSeriesId(@NonNull String seriesId) {
    mArguments.putString("seriesId", seriesId);
    return this;
  }

  /**
   * Throws IllegalStateException when there are no arguments or when shelfId or secret is missing.
   * Without a seriesId key, seriesId keeps its current value, which is null on a new fragment.
   */
  public static final void injectArguments(@NonNull ShelfFragment target) {
    Bundle args = target.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }
    if (!args.containsKey("shelfId")) {
      throw new IllegalStateException("required argument shelfId is not set");
    }
    target.shelfId = args.getLong("shelfId");
    if (!args.containsKey("secret")) {
      throw new IllegalStateException("required argument secret is not set");
    }
    target.secret = args.getBoolean("secret");
    if (args != null && args.containsKey("seriesId")) {
      target.seriesId = args.getString("seriesId");
    }
  }

  @NonNull
  public ShelfFragment build() {
    ShelfFragment fragment = new ShelfFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
