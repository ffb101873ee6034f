// Stand-in for the icepick library (not served by any registry here): the base types that the
// generated Target$$Icepick classes extend and call.
package icepick;

import android.os.Bundle;

import java.util.Map;

public class Injector {
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /** Reads and writes values under keys that start with the generated class's prefix. */
    public static class Helper {
        private final String prefix;
        private final Map<String, Bundler<?>> bundlers;

        public Helper(String prefix, Map<String, Bundler<?>> bundlers) {
            this.prefix = prefix;
            this.bundlers = bundlers;
        }

        public int[] getIntArray(Bundle state, String key) {
            return state.getIntArray(prefix + key);
        }

        public void putIntArray(Bundle state, String key, int[] value) {
            state.putIntArray(prefix + key, value);
        }
    }
}
