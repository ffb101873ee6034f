package jp.welrovik.contentsdownloader;

public final class R {
}
