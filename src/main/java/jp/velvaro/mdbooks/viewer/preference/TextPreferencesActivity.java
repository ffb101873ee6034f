/*
 * Shows a toolbar with an up button above a preference fragment that edits the same
 * "mdb_viewer_text" file that TextPreferences reads. Each list preference shows its chosen entry
 * as its summary. The summary is set when the screen is built and refreshed by a change listener
 * that is registered only while the fragment is resumed.
 */
package jp.velvaro.mdbooks.viewer.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import jp.velvaro.mdbooks.viewer.R;

public class TextPreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.mdb_viewer_text_preferences );

        // The layout's toolbar becomes the action bar; the up arrow is shown and the title hidden.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled( true );
            actionbar.setDisplayShowTitleEnabled( false );
        }

        // The fragment is placed into the layout's content container.
        getSupportFragmentManager().beginTransaction()
            .replace( R.id.content, new TextPreferencesFragment() )
            .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the up button is handled here, and it closes the screen; other items go to the
        // superclass.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            finish();
        }
        return true;
    }

    public static class TextPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreatePreferences( Bundle bundle, String rootKey ) {
            PreferenceManager pm = getPreferenceManager();
            // Name and mode must be set before inflating, so the preferences bind to the file
            // TextPreferences reads; mode 0 is private.
            pm.setSharedPreferencesName( "mdb_viewer_text" );
            pm.setSharedPreferencesMode( 0 );
            addPreferencesFromResource( TextPreferences.preferencesXml );

            PreferenceScreen screen = getPreferenceScreen();
            int preferencesCount = screen.getPreferenceCount();
            // Walks the screen's direct children so each list shows its current choice on first
            // display.
            for ( int order = 0; order < preferencesCount; order++ ) {
                Preference pref = screen.getPreference( order );
                updateListPreference( pref );
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registering here and unregistering in onPause limits the listener to when the screen
            // is visible.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
        }

        @Override
        public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String s ) {
            // s is the changed key; findPreference can return null, which the instanceof check in
            // updateListPreference then skips.
            Preference pref = findPreference( s );
            updateListPreference( pref );
        }

        private void updateListPreference(Preference preference) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // getEntry returns the label that matches the stored value, or null when no entry
                // matches.
                CharSequence summary = listPreference.getEntry();
                listPreference.setSummary(summary);
            }
        }
    }

}
