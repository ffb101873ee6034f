/*
 * Holds a package's content and its data entry; close and isClosed delegate to the content.
 */
package jp.welvimex.android.guardian.drm.ebg;

import jp.welvimex.android.guardian.drm.DrmContent;

/**
 * EBG パッケージ。
 */
public class EbgPackage
{
	private DrmContent content;

	/** データ書庫。 */
	private Data data;

	public void close()
	{
		content.close();
	}

	public boolean isClosed()
	{
		return content.isClosed();
	}

	public Data getData()
	{
		return data;
	}
}
