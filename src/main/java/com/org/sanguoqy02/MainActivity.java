/*
 * Stores the most recently created instance in a static field that other code can read.
 */
package com.org.sanguoqy02;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    public static MainActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }
}
