/*
 * Mutable bookmark value whose Lombok-generated getters satisfy the PageLocator methods; built
 * through its generated builder.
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
public class BaseBookmark implements Bookmark {

    public Long pageIndex;
    public String pageId;
    public String text;

}
