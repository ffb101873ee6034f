/*
 * Implements every MDADTracker callback as an empty method, so calls made through the interface
 * are accepted and discarded; MDADManager hands out this class as its only tracker.
 */
package jp.velvaro.mdad;

import android.support.annotation.Nullable;

public class MDADDummyTracker implements MDADTracker {
	@Override
	public void reportLaunch() {
	}
	
	@Override
	public void reportProgress(int time) {
	}
	
	@Override
	public void reportEvent(String name) {
	}
	
	@Override
	public void setCampaignId(@Nullable String id) {
	}
	
	@Override
	public void setReferrer(@Nullable String url) {
	}
	
	@Override
	public void handlePlacement(String name) {
	}
	
	@Override
	public void setUserId(@Nullable String userId) {
	}
}
