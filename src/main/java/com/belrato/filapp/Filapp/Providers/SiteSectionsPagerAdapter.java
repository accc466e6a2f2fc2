/*
 * Supplies the three pages shown by Providers, full provider list, recent sites and near sites, at
 * positions 0, 1 and 2, with tab titles read from string resources through the stored context.
 */
package com.belrato.filapp.Filapp.Providers;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belrato.filapp.R;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SiteSectionsPagerAdapter extends FragmentPagerAdapter {

    private Context context;

    public SiteSectionsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        switch (position){
            case 0:
                return new TabProvidersFullList();
            case 1:
                return new TabSitesRecent();
            case 2:
                return new TabSitesNear();
            default:
                // Not reached while getCount returns 3, because the pager only asks for positions
                // 0 to 2.
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence tabTitle;
        Resources resources = context.getResources();
        // Titles follow the same position order as getItem; position 2 must stay the near tab,
        // since Providers reads the location when page 2 is selected.
        switch (position){
            case 0:
                tabTitle = resources.getString(R.string.FULL_LIST);
                break;
            case 1:
                tabTitle = resources.getString(R.string.RECENT);
                break;
            case 2:
                tabTitle = resources.getString(R.string.NEAR);
                break;
            default:
                tabTitle = "";
                break;
        }

        return tabTitle;
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }
}
