/*
 * Declares one yes-or-no callback per kind of navigation-document problem, so an implementation
 * decides for each kind whether it is reported. Each method is marked for the native side, so a
 * new name or signature breaks the native calls.
 */
package jp.welvimex.android.mars.core;

/**
 * Asked by the native side about each problem in the navigation document. Returning true reports
 * it as EPUB_BROKEN_NAV once the page progression is known.
 */
@UsedByNative
public interface NavErrorHandler {
    @UsedByNative
    boolean onUnexpectedXhtmlNamespace();

    @UsedByNative
    boolean onTocNotFound();

    @UsedByNative
    boolean onUnrecognizedChildElement();

    @UsedByNative
    boolean onEmptyItemExists();

    @UsedByNative
    boolean onNamelessItemExists();

    @UsedByNative
    boolean onAElementWithoutHrefExists();

    @UsedByNative
    boolean onSpanElementWithoutSublistExists();

    @UsedByNative
    boolean onNoListAfterHeading();
}
