package jp.welvimex.android.mars.core;

/**
 * Package-private, so only this package can implement or call it.
 */
interface Compositor
{
	void requestRender();

	void reset();

	void setPageIndex(int index);
}
