/*
 * Event that carries no data; the event type itself is the signal.
 */
package jp.velvaro.mdcms.event;

public class MDCMSProfileUnsupportedDeviceEvent {

    public MDCMSProfileUnsupportedDeviceEvent() {
    }

}
