/*
 * An empty Serializable type with no fields or methods.
 */
package jp.velvaro.mdbooks.viewer.omf;

import java.io.Serializable;

public class PageInfo implements Serializable {

}
