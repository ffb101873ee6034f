// Stand-in for the icepick library (not served by any registry here): custom field (de)serializer.
package icepick;

import android.os.Bundle;

public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
