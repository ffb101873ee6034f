/*
 * Starts StoreServer for client tests and waits on jdeferred promises. await and failure both go
 * through settle, which registers an always callback that fills a three-slot array, then calls
 * until() until the state slot is set. until idles the main looper between checks, so callbacks
 * posted there can run while the test waits.
 */
package jp.velvaro.mdcms;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.jdeferred.Promise;

import storeserver.StoreServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the store server stand-in (stubs/server) on a free port, points MDCMSClient at it, and
 * waits for promises while the main looper runs their callbacks.
 */
public final class TestStore {
    private TestStore() {
    }

    public static StoreServer start() throws IOException {
        // Port 0 lets the system pick a free port, and getPort gives the one chosen for the
        // client's address.
        StoreServer server = new StoreServer(new File("stubs/server/data")).start(0);
        MDCMSClient.setStoreConfig(MDCMSStoreConfig.forServer("http://127.0.0.1:" + server.getPort(), "jp.velvaro.mdviewer"));
        return server;
    }

    /** The promise's value; its failure is thrown. */
    @SuppressWarnings("unchecked")
    public static <D> D await(Promise<D, ? extends Exception, ?> promise) throws Exception {
        Object[] out = settle(promise);
        // A failure takes precedence over any value and is rethrown unchanged.
        if (out[1] != null) {
            throw (Exception) out[1];
        }
        return (D) out[0];
    }

    /** The promise's failure, of the given type; fails the test if it resolves. */
    public static <F> F failure(Promise<?, ?, ?> promise, Class<F> type) {
        Object f = settle(promise)[1];
        assertNotNull("expected a failure", f);
        return type.cast(f);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) {
        // The condition is checked before the deadline on each pass, so it gets one last check
        // after 10 s before the timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Object[] settle(Promise<?, ?, ?> promise) {
        Object[] out = new Object[3];
        // out[0] holds the resolved value, out[1] the failure and out[2] the state; until waits on
        // the state, since a resolved value may itself be null.
        promise.always((state, done, fail) -> {
            out[0] = done;
            out[1] = fail;
            out[2] = state;
        });
        until(() -> out[2] != null);
        return out;
    }
}
