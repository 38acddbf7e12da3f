/*
 * Runnable that gives a NativeMediaAD's listener event 1, whose only argument is the load error
 * code; NativeMediaAD posts it to the main thread.
 */
package com.qq.e.comm.plugin.nativead;

import com.qq.e.comm.adevent.ADEvent;

final class AdErrorNotifier
  implements Runnable
{
  private int errorCode;
  private NativeMediaAD owner;
  
  AdErrorNotifier(NativeMediaAD owner, int errorCode)
  {
    this.owner = owner;
    this.errorCode = errorCode;
  }
  
  public final void run()
  {
	  owner.listener.onADEvent(new ADEvent(1, new Object[] { Integer.valueOf(this.errorCode) }));
  }
}
