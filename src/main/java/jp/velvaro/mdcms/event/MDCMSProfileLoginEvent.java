/*
 * Event payload that carries one MDCMSProfile, set in the constructor and read through its getter.
 */
package jp.velvaro.mdcms.event;

import jp.velvaro.mdcms.MDCMSProfile;

public class MDCMSProfileLoginEvent {

    private MDCMSProfile profile;

    public MDCMSProfileLoginEvent(MDCMSProfile profile) {
        this.profile = profile;
    }

    public MDCMSProfile getProfile() {
        return profile;
    }
}
