/*
 * Event payload holding one boolean flag, fixed at construction and read through getNeedUpdate.
 */
package jp.velvaro.mdcms.event;

public class MDCMSProfileNeedUpdateEvent {

    private boolean needUpdate;

    public MDCMSProfileNeedUpdateEvent(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public boolean getNeedUpdate() {
        return needUpdate;
    }

}
