/*
 * Opens the settings screen from MainActivity's menu and clicks its four preferences in list
 * order, checking what each one stores in the default shared preferences. The notifications and
 * Wi-Fi-only checkboxes turn true. The interval list stores the value of its third entry. The
 * sound item opens the ringtone picker and stores the picked URI as a string.
 */
package melrorix.monitorforreddit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import melrorix.monitorforreddit.activities.MainActivity;
import melrorix.monitorforreddit.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void settingsOpenFromTheMenuAndStoreWhatTheServiceReads() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds SettingsActivity from
        // that intent itself.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference fragment is placed in the activity's content view, and its rows are in
        // the framework list inside it.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);

        // Positions 0 to 3 are notifications, interval, sound and Wi-Fi only. Clicking a checkbox
        // preference flips it, here from false to true.
        list.performItemClick(null, 0, 0);
        assertTrue(preferences.getBoolean("notifications", false));
        list.performItemClick(null, 1, 1);
        // Picks the entry at index 2 in the interval dialog, whose stored value the test expects
        // to be "3600".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // ListPreference posts its dismissal, which Robolectric leaves unrun; dismissing does the same.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("3600", preferences.getString("interval", null));
        list.performItemClick(null, 2, 2);
        // The sound preference starts the picker for a result. receiveResult then hands back the
        // chosen tone as if the picker had returned it.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), preferences.getString("sound", null));
        list.performItemClick(null, 3, 3);
        assertTrue(preferences.getBoolean("wifi_only", false));
    }
}
