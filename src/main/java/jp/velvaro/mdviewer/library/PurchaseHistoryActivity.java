/*
 * Sets the purchase-history title and adds the list fragment to the content view on first creation
 * only. After a recreation the fragment manager restores the fragment, so it is not added a second
 * time.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import jp.velvaro.mdviewer.R;

/**
 * Hosts the purchase history list. Its intent carries the library's extras, secret_mode among
 * them.
 */
public class PurchaseHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.library_purchase_history);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PurchaseHistoryListFragment())
                    .commit();
        }
    }
}
