/*
 * Child fragment that passes every result it receives unchanged to its parent fragment, so it must
 * be nested inside one.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class AdapterFragment extends Fragment {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getParentFragment().onActivityResult(requestCode, resultCode, data);
    }
}
