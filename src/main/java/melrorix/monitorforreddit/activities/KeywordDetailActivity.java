/*
 * Shows one swipeable page per keyword, built from the parallel id and name lists and the tapped
 * "keyword" carried in the launching intent. The pager starts on the tapped keyword's page, and a
 * page-change listener keeps the action bar title matched to the visible page. Tabs are hidden
 * when there is only one keyword, and the Up button finishes the activity.
 */
package melrorix.monitorforreddit.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import melrorix.monitorforreddit.R;
import melrorix.monitorforreddit.adapters.KeywordDetailViewPagerAdapter;
import melrorix.monitorforreddit.utilities.ZoomOutPageTransformer;

public class KeywordDetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyword_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title starts as the tapped keyword and is replaced on each swipe by the listener
        // below.
        actionBar.setTitle(getIntent().getStringExtra("keyword"));

        List<String> keywords = getIntent().getStringArrayListExtra(KeywordDetailViewPagerAdapter.ARG_ITEM_NAME_LIST);
        final KeywordDetailViewPagerAdapter keywordDetailViewPagerAdapter = new KeywordDetailViewPagerAdapter(getSupportFragmentManager(), getIntent().getStringArrayListExtra(KeywordDetailViewPagerAdapter.ARG_ITEM_ID_LIST), keywords);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        assert tabLayout != null;

        ViewPager viewPager = findViewById(R.id.pager_keyword_detail);
        assert viewPager != null;
        viewPager.setAdapter(keywordDetailViewPagerAdapter);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // The start page is the tapped keyword's position in the names list, which only lines up
        // if the id list is in the same order.
        viewPager.setCurrentItem(keywords.indexOf(getIntent().getStringExtra("keyword")));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setTitle(keywordDetailViewPagerAdapter.getPageTitle(position));
            }
        });
        // With a single keyword the tab strip would hold one useless tab, so it is removed from
        // the layout.
        if (keywords.size() == 1)
            tabLayout.setVisibility(View.GONE);
        else {
            // setupWithViewPager builds the tabs from the adapter's page titles; the loop then
            // sets each tab's text from the same names list by index.
            tabLayout.setupWithViewPager(viewPager);
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                assert tab != null;
                tab.setText(keywords.get(i));
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes this screen and returns to the one that launched it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
