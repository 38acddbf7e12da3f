package com.qq.e.comm.plugin.net;

import com.qq.e.comm.plugin.error.AdError;

import org.json.JSONObject;

/**
 * Outcome of an ad request; called off the main thread.
 */
public interface AdRequestCallback {
    /**
     * Exactly one of these two is called per load, on the request's thread.
     */
    void onSuccess(JSONObject response);

    void onFailure(AdError error);
}
