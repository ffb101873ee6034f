package jp.velvaro.mdbooks.io;

public final class BuildConfig {
}
