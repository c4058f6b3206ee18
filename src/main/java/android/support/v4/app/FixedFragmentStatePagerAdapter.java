package android.support.v4.app;

import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter that restores its fragments' saved state with their own class
 * loader, so state restored after process death finds the app's classes.
 */
public abstract class FixedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public FixedFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        // The Bundle has to carry the fragment's own class loader before the fragment restores
        // from it, or the app's Parcelable classes in it cannot be found.
        if (f.mSavedFragmentState != null) {
            f.mSavedFragmentState.setClassLoader(f.getClass().getClassLoader());
        }
        return f;
    }
}
