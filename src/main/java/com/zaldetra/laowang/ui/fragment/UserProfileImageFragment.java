/*
 * Image overlay for profile pictures whose close-time hooks do nothing.
 */
package com.zaldetra.laowang.ui.fragment;

public class UserProfileImageFragment extends ImageFragment {
    @Override
    public void hideFragmentInActivity() {
    }

    @Override
    public void showAppBar() {
    }
}
