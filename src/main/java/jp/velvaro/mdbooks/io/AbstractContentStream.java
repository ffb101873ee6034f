/*
 * Stores a single listener for ContentStream implementations and lets subclasses tell it the
 * stream grew; with no listener set, notifications are dropped.
 */
package jp.velvaro.mdbooks.io;

abstract class AbstractContentStream implements ContentStream {
	private Listener listener;

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	protected void notifyStreamExtended() {
		if (listener != null) {
			listener.onStreamExtended();
		}
	}
}
