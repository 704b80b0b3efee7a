/*
 * FragmentActivity base whose only addition is showing a message as a short toast.
 */
package com.jalvira.anbui.view.activity;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

public class BaseActivity extends FragmentActivity {

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
