/*
 * Serializable data holder for a book package: metadata (title, publisher, creator, direction,
 * cover), a table of contents of titled links with an index, a spine of page entries with size,
 * linear flag and spread value, and a version string. The KeepClassMembers annotations keep the
 * members from being removed or renamed by ProGuard.
 */
package jp.velvaro.mdbooks.viewer.omf;

import java.io.Serializable;
import java.util.List;

import proguard.annotation.KeepClassMembers;

@KeepClassMembers
class ContentPackage implements Serializable
{
    @KeepClassMembers
    static class Metadata implements Serializable
    {
        String title, publisher, creator;
        String direction;
        String cover;
    }
    
    @KeepClassMembers
    static class TocItem implements Serializable
    {
        String title;
        String href;
        int index;
    }
    
    @KeepClassMembers
    static class PageItem implements Serializable
    {
        String href;
        int height;
        int width;
        boolean linear;
        String spread;
    }
    
    Metadata metadata;
    List<TocItem> toc;
    List<PageItem> spine;
    String version;
}
