/*
 * Lazily creates one MDADDummyTracker on the first request and returns that same instance
 * afterwards; the Context argument is ignored.
 */
package jp.velvaro.mdad;

import android.content.Context;

public class MDADManager {
	public static MDADDummyTracker tracker;
	
	@SuppressWarnings("UnusedParameters")
	public static MDADTracker getTracker(Context context) {
		if (tracker != null) {
			return tracker;
		} else {
			tracker = new MDADDummyTracker();
			return tracker;
		}
	}
}
