/*
 * Holds one EventBus made with new EventBus(), not the library's default instance. Every static
 * method forwards to it, so publishers and subscribers only reach each other through AppBus or
 * getBus.
 */
package jp.velvaro.mdviewer.app;

import org.greenrobot.eventbus.EventBus;

public class AppBus {
    private static final EventBus bus = new EventBus();

    private AppBus(){}

    public static EventBus getBus() {
        return bus;
    }

    public static void register(Object object) {
        bus.register(object);
    }

    public static void unregister(Object object) {
        bus.unregister(object);
    }

    public static void post(Object event) {
        bus.post(event);
    }
}
