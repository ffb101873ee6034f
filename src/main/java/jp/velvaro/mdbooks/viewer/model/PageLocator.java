/*
 * Locates a page by index, id and text, and extends Serializable for Java serialization.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.io.Serializable;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public interface PageLocator extends Serializable {

    Long getPageIndex();
    String getPageId();
    String getText();

}
