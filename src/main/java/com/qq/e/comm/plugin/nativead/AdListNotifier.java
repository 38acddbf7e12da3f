/*
 * Runnable that gives a NativeMediaAD's listener event 2, with the list of parsed ads as its only
 * argument, once the load succeeds.
 */
package com.qq.e.comm.plugin.nativead;

import com.qq.e.comm.adevent.ADEvent;

import java.util.List;

final class AdListNotifier implements Runnable {
    private List ads;
    private NativeMediaAD owner;
    
    AdListNotifier(NativeMediaAD owner, List ads) {
        this.owner = owner;
        this.ads = ads;
    }
    
    public final void run() {
    	owner.listener.onADEvent(new ADEvent(2, new Object[]{ads}));
    }
}
