package jp.velvaro.mdbooks.viewer.omf.widget.util;

import jp.velvaro.mdbooks.viewer.omf.util.SortedList;

public abstract class SortedListAdapterCallback<T2> extends SortedList.Callback<T2> {


}
