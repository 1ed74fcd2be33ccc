/*
 * Starts MainActivity under Robolectric and checks its first screen: the application class, the
 * toolbar title and its three menu items, and a keyword list fragment that shows no rows.
 */
package melrorix.monitorforreddit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import melrorix.monitorforreddit.activities.MainActivity;
import melrorix.monitorforreddit.fragments.KeywordListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void mainScreenStartsWithToolbarMenuAndEmptyKeywordList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the work posted to the main looper during setup, so the checks below read views
        // that setup has finished filling.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getApplication() instanceof MonitorForReddit);
        // The menu and the title go to the toolbar only when it is the action bar.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Monitor for Reddit", toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.menu_item_monitor));
        assertNotNull(menu.findItem(R.id.menu_item_settings));
        assertNotNull(menu.findItem(R.id.menu_item_feedback));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_fragment) instanceof KeywordListFragment);
        // TestSupport.keywordList takes the fragment's root view as the RecyclerView. A count of
        // zero depends on the test starting with no stored keywords.
        assertEquals(0, TestSupport.keywordList(activity).getAdapter().getItemCount());
    }
}
