/*
 * Shows the app's preference screen, built from R.xml.preferences, inside a PreferenceFragment
 * that fills the activity's content view.
 */
package melrorix.monitorforreddit.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import melrorix.monitorforreddit.R;

/**
 * Edits the default shared preferences that CrawlerService and CrawlerRunnable read.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a configuration change the fragment manager restores the
        // existing fragment, and replacing it again would make a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
