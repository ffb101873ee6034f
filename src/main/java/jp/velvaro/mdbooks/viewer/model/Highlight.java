/*
 * A PageLocator that also carries format, id, color, memo and creation date of a highlight.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.util.Date;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public interface Highlight extends PageLocator {

    Long getFormat();
    String getId();
    String getColor();
    String getMemo();
    Date getCreatedDate();

}
