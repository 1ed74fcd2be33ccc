/*
 * Hosts the keyword list fragment and a toolbar menu for monitoring, settings and feedback. The
 * monitor icon mirrors CrawlerService.isRunning, and tapping it opens a yes/no dialog whose
 * buttons call back into this activity through DialogFragmentListener. The menu is kept in a field
 * so the confirm callback can swap the icon, which relies on onCreateOptionsMenu having run first.
 * Back moves the task to the background instead of finishing.
 */
package melrorix.monitorforreddit.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import melrorix.monitorforreddit.R;
import melrorix.monitorforreddit.fragments.KeywordListFragment;
import melrorix.monitorforreddit.fragments.YesNoDialogFragment;
import melrorix.monitorforreddit.listeners.DialogFragmentListener;
import melrorix.monitorforreddit.services.CrawlerService;

public class MainActivity extends AppCompatActivity implements DialogFragmentListener {
    private static final String TAG = "MainActivity";
    private YesNoDialogFragment yesNoDialogFragment;
    /**
     * Saved in onCreateOptionsMenu; onPositiveButtonClick reads it to update the monitor icon.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and replacing it again would discard the restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_fragment, KeywordListFragment.newInstance()).commit();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        this.menu = menu;
        MenuItem menuItem = menu.findItem(R.id.menu_item_monitor);
        // The icon is chosen from the service's static running flag each time the menu is built.
        boolean isMonitoring = CrawlerService.isRunning;
        if (isMonitoring) {
            menuItem.setIcon(R.drawable.ic_visibility);
        } else {
            menuItem.setIcon(R.drawable.ic_visibility_off);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_monitor:
                boolean isMonitoring = CrawlerService.isRunning;
                if (isMonitoring) {
                    // The prompt offers the opposite of the current state, and the confirm handler
                    // reads the same flag to decide what to do.
                    yesNoDialogFragment = YesNoDialogFragment.newInstance("Stop monitoring?");
                } else {
                    yesNoDialogFragment = YesNoDialogFragment.newInstance("Start monitoring?");
                }
                yesNoDialogFragment.show(getSupportFragmentManager(), "");
                return true;
            case R.id.menu_item_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_item_feedback:
                // Sends a plain-text email through a chooser, with the subject prefixed by the
                // version name in brackets, for example "[x] subject".
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.versionName) + "] " + getString(R.string.developer_feedback_subject));
                startActivity(Intent.createChooser(emailIntent, null));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Keeps the activity and its fragment alive in the background rather than destroying them.
        moveTaskToBack(true);
    }

    @Override
    public void onPositiveButtonClick(Dialog dialog) {
        MenuItem menuItem = menu.findItem(R.id.menu_item_monitor);
        boolean isMonitoring = CrawlerService.isRunning;
        Intent intent = new Intent(this, CrawlerService.class);
        if (isMonitoring) {
            stopService(intent);
            menuItem.setIcon(R.drawable.ic_visibility_off);
        } else {
            startService(intent);
            menuItem.setIcon(R.drawable.ic_visibility);
        }
        dialog.dismiss();
    }

    @Override
    public void onNegativeButtonClick(Dialog dialog) {
    }
}
