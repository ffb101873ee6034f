/*
 * Callbacks a viewer reports to its host; ViewerDialogFragment passes each one on unchanged from
 * its ViewerFragment.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public interface ViewerListener {
    void onReachEnd();
    void onError(Exception error);
    void onPageViewportChange(int[] range);
    void onReady();
    void onClose();
}
