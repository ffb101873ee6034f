package com.talbeza.bookreader.container;

/**
 * Adds no members of its own to EpubPublicationContainer.
 */
public interface OcfAbstractContainer extends EpubPublicationContainer {}
