/*
 * Adapts a parsed JSON pack to EpubPublication. The constructor reads the whole package document
 * once, and every later query is answered from that OpfPackageDocumentJson. The reading direction
 * and item path lists are passed straight through, while spine item refs are built afresh on each
 * getSpineItemRefs call.
 */
package com.talbeza.bookreader.container;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.List;

/**
 * Publication of a pre-rendered book, read from its JSON pack. Item hrefs are paths in the
 * container; each item carries its FileLinkInfo as the additional data of its manifest item.
 */
class EpubPublicationJsonImpl implements EpubPublication {

    private final OpfPackageDocumentJson packageDocument;

    /**
     * @param basePath     the key of the package entry in the JSON pack
     * @param jsonFileName the path of the JSON pack in the container
     * @throws IOException when the pack cannot be opened
     */
    EpubPublicationJsonImpl(StreamOpener streamOpener, String basePath, String jsonFileName)
            throws IOException {
        // The opened stream is handed to OpfPackageDocumentJson together with basePath, and an
        // IOException from opening the pack propagates out of the constructor.
        packageDocument = new OpfPackageDocumentJson(streamOpener.openStream(jsonFileName), basePath);
    }

    /**
     * A JSON pack has no navigation document.
     */
    @Nullable
    @Override
    public EpubNavigationList getNavigationList(String type) {
        return null;
    }

    @Nullable
    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        return packageDocument.getPageProgression();
    }

    @Override
    public List<String> getItemPaths(String category) {
        return packageDocument.getValueList(category);
    }

    @Override
    public SpineItemRef[] getSpineItemRefs() {
        // Only renderable refs count, so the array can be shorter than the spine; index i of the
        // result matches index i of this list.
        final List<OpfPackageDocumentJson.OpfItemRef> refs = packageDocument.getRenderableItemRefs();
        final SpineItemRef[] result = new SpineItemRef[refs.size()];
        for (int i = 0; i < result.length; i++) {
            final OpfPackageDocumentJson.OpfItemRef ref = refs.get(i);
            final OpfPackageDocumentJson.OpfItemJson item = packageDocument.findItemByRef(ref);
            final ManifestItem manifestItem = new EpubPublicationImpl.ManifestItemImpl(item.getItemId(),
                    item.getHref(), item.getHref(), item.getMediaType(), item.getFileLinkInfo());
            // An item without layout data in the pack gets the default layout.
            final SpreadLayoutSpec spec = ref.getSpreadLayoutSpec() != null
                    ? ref.getSpreadLayoutSpec() : SpreadLayoutSpec.DEFAULT;
            // The anonymous ref captures this iteration's spec, ref and manifestItem. Its getters
            // return the values fixed here, except isLinear, which asks the ref on every call.
            result[i] = new SpineItemRef() {
                @Override
                public SpreadLayoutSpec getSpreadLayout() {
                    return spec;
                }

                @Override
                public boolean isLinear() {
                    return ref.isLinear();
                }

                @Override
                public ManifestItem getManifestItem() {
                    return manifestItem;
                }
            };
        }
        return result;
    }

    @Override
    public OpfPackageDocumentBase getPackageDocument() {
        return packageDocument;
    }
}
