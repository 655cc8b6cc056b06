package com.unionpay.tsmservice.mi;

import android.os.Handler;
import android.os.Message;

final class UPTsmAddon$1 implements Handler.Callback {
  final UPTsmAddon addon;

  UPTsmAddon$1(UPTsmAddon addon) {
    this.addon = addon;
  }
  
  /**
   * Synchronized, so messages handled through this callback never overlap.
   */
  @Override
  public final synchronized boolean handleMessage(Message message)
  {
    // Message 0 and 1 are forwarded to the addon; anything else is left unhandled.
    switch (message.what)
    {
    case 0:
      UPTsmAddon.access$3700();
      return true;
    case 1:
      UPTsmAddon.access$4200();
      return true;
    default:
      // Returning false lets the Handler's own handleMessage take the message.
      return false;
    }
  }
}
