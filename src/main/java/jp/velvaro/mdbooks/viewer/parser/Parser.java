/*
 * Listener receives a parser's final report: the exception, or null on success.
 */
package jp.velvaro.mdbooks.viewer.parser;

public interface Parser {
    interface Listener {
        void onParseError(Parser parser, Exception e);
    }
}
