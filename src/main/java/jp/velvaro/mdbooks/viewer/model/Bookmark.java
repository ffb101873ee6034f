/*
 * Marker: a bookmark is a PageLocator with no extra members.
 */
package jp.velvaro.mdbooks.viewer.model;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public interface Bookmark extends PageLocator {}
