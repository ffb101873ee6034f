package com.talbeza.bookreader;

public final class BuildConfig {
}
