/*
 * Factory that returns a BaseFragment set to the latest feed type.
 */
package com.zaldetra.laowang.ui.fragment;

public class FreshFragment {
    public static BaseFragment getFragment(){
        return BaseFragment.newInstance(BaseFragment.TYPE_FRESH);
    }
}
