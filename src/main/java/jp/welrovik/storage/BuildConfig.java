package jp.welrovik.storage;

public final class BuildConfig {
}
