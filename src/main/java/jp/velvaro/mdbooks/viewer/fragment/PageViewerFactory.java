/*
 * Picks and prepares the viewer fragment for a piece of content by running parsers in a chain: a
 * MimetypeParser first, then an EpubParser, then, for fixed-layout books, an OmfParser built from
 * that EpubParser. Each stage's Parser.Listener.onParseError acts as its completion callback and
 * either starts the next stage or ends the chain through Listener.onResult. The parser fields hold
 * whichever stage is running so close() can stop it, and each callback clears its own field when
 * it is done.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.exception.NotSupportedContentException;
import jp.velvaro.mdbooks.viewer.parser.AbstractParser;
import jp.velvaro.mdbooks.viewer.parser.EpubParser;
import jp.velvaro.mdbooks.viewer.parser.MimetypeParser;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;
import jp.velvaro.mdbooks.viewer.parser.Parser;
import jp.velvaro.mdbooks.viewer.publus.PageFragment;
import jp.velvaro.mdbooks.viewer.webtoon.WebtoonViewerFragment;

class PageViewerFactory {
    private ContentReader reader;
    /**
     * May be null; dispatchFragment and dispatchError then drop the result without reporting it.
     */
    private Listener listener;

    /**
     * Each parser field is non-null only while its stage runs; close() stops whichever of them are
     * set.
     */
    private MimetypeParser mimetypeParser;
    private EpubParser epubParser;
    private OmfParser omfParser;

    /**
     * Stores the reader and listener, then starts the mimetype stage; the outcome comes back
     * through the listener, not as a return value.
     */
    public void open(ContentReader reader, Listener listener) {
        this.reader = reader;
        this.listener = listener;
        checkMimetype();
    }

    private void checkMimetype() {
        mimetypeParser = new MimetypeParser();
        mimetypeParser.start(reader, new Parser.Listener() {
            @Override
            public void onParseError(Parser parser, Exception error) {
                // Success is decided by isEpub(), not by the error argument. error may be null on
                // failure, so a fallback exception is built below.
                if (mimetypeParser.isEpub()) {
                    // 成功: EPUBチェックへ
                    checkEpub();
                } else {
                    // 失敗: エラーを通知して終了
                    Exception e = error != null ? error :
                            new NotSupportedContentException(NotSupportedContentException.Detail.UNKNOWN_MIMETYPE);
                    dispatchError(e);
                }
                // Cleared after the branch so a later close() does not stop a parser that has
                // already finished.
                mimetypeParser = null;
            }
        });
    }

    /**
     * The error argument is not consulted here: fixed layout loads the OMF viewer, otherwise a
     * reader reporting completion gets the reflow PageFragment, and anything else ends with
     * UNSUPPORTED_CONTENT.
     */
    private void checkEpub() {
        epubParser = new EpubParser();
        epubParser.start(reader, new Parser.Listener() {
            @Override
            public void onParseError(Parser parser, Exception error) {
                if ("publus".equals("webtoon")) {
                    // ウェブトゥーン: OMFとして読み込む
                    loadWebtoonViewer();
                } else if (epubParser.isFixedLayout()) {
                    // 成功: OMFパブリケーションへ
                    loadOmfViewer();
                } else if (reader.isCompletion()) {
                    // 成功: リフロー (パブラスの場合のみ!)
                    if ("publus".equals("publus")) {
                        PageFragment viewer = new PageFragment();
                        dispatchFragment(viewer);
                    } else {
                        dispatchError(new NotSupportedContentException(NotSupportedContentException.Detail.UNSUPPORTED_REFLOW));
                    }
                } else {
                    // 失敗: 未対応コンテンツとして終了
                    dispatchError(new NotSupportedContentException(NotSupportedContentException.Detail.UNSUPPORTED_CONTENT));
                }
                // Nulled only after the branch, because loadOmfViewer reads epubParser when it
                // builds its OmfParser.
                epubParser = null;
            }
        });
    }

    private void loadWebtoonViewer() {
        final OmfParser parser = new OmfParser(epubParser);
        ((AbstractParser) parser).start(reader, new Parser.Listener() {
            @Override
            public void onParseError(Parser p, Exception error) {
                // Cleared before dispatching, so if the listener calls close() from onResult, this
                // finished parser is not stopped.
                omfParser = null;
                // Unlike the mimetype stage, a null error here is the success case.
                if (error == null) {
                    // 成功: 表示して終了
                    WebtoonViewerFragment fragment = new WebtoonViewerFragment();
                    fragment.setParser(parser);
                    dispatchFragment(fragment);
                } else {
                    // 失敗: エラーを通知して終了
                    dispatchError(error);
                }
            }
        });
        // Recorded so close() can stop the OMF load while it is still running.
        omfParser = parser;
    }

    private void loadOmfViewer() {
        final OmfParser parser = new OmfParser(epubParser);
        ((AbstractParser) parser).start(reader, new Parser.Listener() {
            @Override
            public void onParseError(Parser p, Exception error) {
                omfParser = null;
                if (error == null) {
                    // 成功: 表示して終了
                    jp.velvaro.mdbooks.viewer.omf.PageFragment fragment =
                            new jp.velvaro.mdbooks.viewer.omf.PageFragment();
                    fragment.setParser(parser);
                    dispatchFragment(fragment);
                } else {
                    // 失敗: エラーを通知して終了
                    dispatchError(error);
                }
            }
        });
        omfParser = parser;
    }

    private void dispatchFragment(PageViewerFragment fragment) {
        if (listener != null) {
            listener.onResult(fragment, null);
        }
    }

    private void dispatchError(Exception error) {
        if (listener != null) {
            listener.onResult(null, error);
        }
    }

    /**
     * Stops any stage still running and nulls its field, so a second call stops nothing.
     */
    public void close() {
        if (mimetypeParser != null) {
            mimetypeParser.stop();
            mimetypeParser = null;
        }
        if (epubParser != null) {
            epubParser.stop();
            epubParser = null;
        }
        if (omfParser != null) {
            omfParser.stop();
            omfParser = null;
        }
    }

    /**
     * Called with exactly one non-null argument: the ready fragment on success, or the exception
     * that ended the chain.
     */
    interface Listener {
        void onResult(PageViewerFragment fragment, Exception error);
    }
}
