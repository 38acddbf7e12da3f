// Stand-in for the host SDK's full-screen ad activity: it creates the plug-in's delegate named by
// the intent's "gdt_activity_delegate_name" and passes it every lifecycle call.
package com.qq.e.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.qq.e.comm.pi.ACTD;
import com.qq.e.comm.plugin.nativead.NativeVideoADActivityDelegate;

public class ADActivity extends Activity {
    private ACTD delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if ("nativeVideoAD".equals(getIntent().getStringExtra("gdt_activity_delegate_name"))) {
            delegate = new NativeVideoADActivityDelegate(this);
        }
        if (delegate != null) {
            delegate.onBeforeCreate(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        if (delegate == null) {
            finish();
            return;
        }
        delegate.onAfterCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (delegate != null) {
            delegate.onResume();
        }
    }

    @Override
    protected void onStop() {
        if (delegate != null) {
            delegate.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (delegate != null) {
            delegate.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (delegate != null) {
            delegate.onBackPressed();
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (delegate != null) {
            delegate.onConfigurationChanged(newConfig);
        }
    }
}
