/*
 * Factory that returns a BaseFragment set to the recent-hot feed type.
 */
package com.zaldetra.laowang.ui.fragment;

public class HotFragment {
    public static BaseFragment getFragmnet(){
        return BaseFragment.newInstance(BaseFragment.TYPE_HOT);
    }
}
