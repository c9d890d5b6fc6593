/*
 * Supplies the three pages of a ViewPager2 by index: the home fragment at 0, the teacher fragment
 * at 1 and the files fragment at 2, with a new fragment created each time one is asked for.
 */
package com.lanbera.cdpcapp.adaptor;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lanbera.cdpcapp.fragments.FilesFragment;
import com.lanbera.cdpcapp.fragments.HomeFragment;
import com.lanbera.cdpcapp.fragments.TeacherFragment;

public class MyPagerAdapter extends FragmentStateAdapter {
    public MyPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Any index other than 1 or 2 falls through to the home fragment.
        switch (position) {
            case 1:
                return new TeacherFragment();
            case 2:
                return new FilesFragment();



            case 0:
            default:
                return new HomeFragment();
        }
    }
    @Override
    public int getItemCount() {
        // Must match the cases above, since ViewPager2 asks only for positions 0 to count minus
        // one.
        return 3; // Number of fragments
    }
}
