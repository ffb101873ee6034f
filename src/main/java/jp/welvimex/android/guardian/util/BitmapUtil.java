/*
 * Holds a log tag and a private Fit/Fill resize mode enum.
 */
package jp.welvimex.android.guardian.util;

/**
 * 画像についての便利なクラス。
 */
public class BitmapUtil
{
	private static final String LOG_TAG = BitmapUtil.class.getSimpleName();

	private enum ResizeMode
	{
		Fit,

		Fill,
	}
}
