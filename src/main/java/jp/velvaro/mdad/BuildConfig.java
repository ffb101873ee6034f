package jp.velvaro.mdad;

public final class BuildConfig {
}
