/*
 * Passes every read straight to the wrapped Reader and adds no behaviour of its own.
 */
package jp.welvimex.android.chogazo.core.xml;

import android.support.annotation.NonNull;

import java.io.FilterReader;
import java.io.Reader;

/**
 * XmlPullParserに渡すReaderです。読み込みは元のReaderに委ねます。
 */
public class XmlReader extends FilterReader {

    public XmlReader(@NonNull Reader in) {
        super(in);
    }
}
