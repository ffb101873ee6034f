/*
 * Mutable highlight record whose Lombok getters implement Highlight, created through a generated
 * builder.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.util.Date;

import lombok.Builder;
import lombok.Data;
import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Data
@Builder
@Keep
@KeepClassMembers
public class BaseHighlight implements Highlight {

    public Long pageIndex;
    public String pageId;
    public String text;
    public Long format;
    /**
     * Key passed to Storage.removeHighlight and the removal event.
     */
    public String id;
    public String color;
    public String memo;
    public Date createdDate;

}
