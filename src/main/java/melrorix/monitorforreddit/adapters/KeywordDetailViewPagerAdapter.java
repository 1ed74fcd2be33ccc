/*
 * Supplies one KeywordDetailFragment per keyword from two parallel lists, ids as decimal strings
 * and names, which must have the same order and length. The page count comes from the id list and
 * the titles from the name list.
 */
package melrorix.monitorforreddit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import melrorix.monitorforreddit.fragments.KeywordDetailFragment;

public class KeywordDetailViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Intent extra keys shared by the list adapter that sends the lists and the detail activity
     * that reads them.
     */
    public static final String ARG_ITEM_ID_LIST = "ID_LIST";
    public static final String ARG_ITEM_NAME_LIST = "NAME_LIST";
    private List<String> keywordIdList;
    private List<String> keywordList;

    public KeywordDetailViewPagerAdapter(FragmentManager fm, List<String> keywordIdList, List<String> keywordList) {
        super(fm);
        this.keywordIdList = keywordIdList;
        this.keywordList = keywordList;
    }

    @Override
    public Fragment getItem(int position) {
        // parseLong throws if an id string is not a decimal long; the list adapter builds these
        // strings with String.valueOf.
        return KeywordDetailFragment.newInstance(Long.parseLong(keywordIdList.get(position)), keywordList.get(position));
    }

    @Override
    public int getCount() {
        return keywordIdList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return keywordList.get(position);
    }
}
