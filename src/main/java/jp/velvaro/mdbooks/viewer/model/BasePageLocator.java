/*
 * Locates a page by index, id and text, exposing PageLocator getters and a builder via Lombok.
 */
package jp.velvaro.mdbooks.viewer.model;

import lombok.Builder;
import lombok.Data;
import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Data
@Builder
@Keep
@KeepClassMembers
public class BasePageLocator implements PageLocator {

    public Long pageIndex;
    public String pageId;
    public String text;

}
