/*
 * Declares one yes-or-no callback per kind of package-document problem, so an implementation picks
 * which problems are reported. Each method is marked for the native side, so names and signatures
 * must stay as they are.
 */
package jp.welvimex.android.mars.core;

/**
 * Asked by the native side about each problem in the package document. Returning true reports it
 * as EPUB_BROKEN_OPF once the page progression is known.
 */
@UsedByNative
public interface OpfErrorHandler {
    @UsedByNative
    boolean onUniqueIdentifierNotSpecified();

    @UsedByNative
    boolean onUniqueIdentifierNotFound();

    @UsedByNative
    boolean onItemMediaTypeNotSpecified();

    @UsedByNative
    boolean onItemResourceNotFound();

    @UsedByNative
    boolean onItemrefToNonExistentItem();

    @UsedByNative
    boolean onInvalidMetadataViewportValue();
}
