/*
 * Serves a view pager from fragments the caller builds: getItem returns entry i of the list as is,
 * and getCount reports the count passed in, so count must not exceed the list size.
 */
package mypass.adapters.model;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import mypass.controller.AbstractFragment;

/**
 * Pager adapter over a fixed list of fragments: page i shows entry i of the list.
 */
public class CustomPagerAdapter extends FragmentPagerAdapter {

    private final int count;
    private final List<AbstractFragment> fragments;

    public CustomPagerAdapter(FragmentManager fragmentManager, int count, List<AbstractFragment> fragments) {
        // Only the fragment of the visible page reaches the resumed state; the other pages stop at
        // started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.count = count;
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return count;
    }
}
