/*
 * Empty abstract base that adds nothing to SortedList.Callback.
 */
package jp.velvaro.mdbooks.viewer.omf.widget.util;

import android.support.v7.util.SortedList;

public abstract class SortedListAdapterCallback<T2> extends SortedList.Callback<T2> {


}
