// Stand-in for the host SDK's plug-in interface of an activity delegate: the host activity passes
// it every lifecycle call.
package com.qq.e.comm.pi;

import android.content.res.Configuration;
import android.os.Bundle;

public interface ACTD {
    void onBeforeCreate(Bundle bundle);

    void onAfterCreate(Bundle bundle);

    void onResume();

    void onStop();

    void onDestroy();

    void onBackPressed();

    void onConfigurationChanged(Configuration configuration);
}
