/*
 * Listens for headset plug broadcasts. When a live broadcast reports the jack as unplugged, it
 * drops the module's link through disconnectTemporarily. The module registers this receiver once
 * the IJack has started, and unregisters it on either kind of disconnect.
 */
package io.mpos.comlinks.verifoneE105;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.mpos.shared.helper.Log;

class HeadsetPlugReceiver extends BroadcastReceiver
{
  final VerifoneE105CommunicationModule module;

  HeadsetPlugReceiver(VerifoneE105CommunicationModule module)
  {
    this.module = module;
  }
  
  public void onReceive(Context context, Intent intent)
  {
    if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
    {
      Log.t("VerifoneE105CommunicationModule", "got intent not matching ACTION_HEADSET_PLUG");
      return;
    }
    // At registration Android delivers the last saved plug state as a sticky broadcast, which is
    // not a new change, so it is skipped and only later broadcasts are acted on.
    if (isInitialStickyBroadcast())
    {
      Log.t("VerifoneE105CommunicationModule", "ignoring initial sticky intent, as this is the last saved value");
      return;
    }
    // A broadcast without the "state" extra reads as -1 and falls to the default branch, so it is
    // only logged.
    switch (intent.getIntExtra("state", -1))
    {
    case 0: 
      Log.t("VerifoneE105CommunicationModule", "Headset is unplugged, failing now");
      this.module.disconnectTemporarily();
      return;
    case 1:
      Log.d("VerifoneE105CommunicationModule", "Headset is plugged, ignoring it for now");
      return;
    default:
      Log.d("VerifoneE105CommunicationModule", "Unknown headset status, ignoring it for now");
      return;
    }
  }
}
