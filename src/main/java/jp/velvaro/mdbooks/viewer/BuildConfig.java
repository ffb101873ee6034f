package jp.velvaro.mdbooks.viewer;

public final class BuildConfig {
}
