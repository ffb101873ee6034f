/*
 * Lets callers bind as texture, attach a spread slot, and destroy.
 */
package jp.welvimex.android.mars.core;

interface Compositor
{
	void destroy();

	void bindAsTexture();

	void attachSpread(int slot);
}
