package jp.welrovik.floating;

public final class BuildConfig {
}
