/*
 * Declares the tracking calls for launch, progress time, named events and placements, plus setters
 * for campaign, referrer and user identifiers that accept null.
 */
package jp.velvaro.mdad;

import android.support.annotation.Nullable;

public interface MDADTracker {
	void reportLaunch();
	
	void reportProgress(int time);
	
	void reportEvent(String name);
	
	void setCampaignId(@Nullable String id);
	
	void setReferrer(@Nullable String url);
	
	void handlePlacement(String name);
	
	void setUserId(@Nullable String userId);
}
