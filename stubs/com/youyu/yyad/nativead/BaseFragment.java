// Stand-in for the ad library's base fragment (not served): a plain support Fragment.
package com.youyu.yyad.nativead;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
