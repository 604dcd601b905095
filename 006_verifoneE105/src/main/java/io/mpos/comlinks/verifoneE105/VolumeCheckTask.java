/*
 * Brings the music stream to maximum volume before the module continues connecting, and reports
 * the outcome to the listener the module passes in. It first sets the volume silently and succeeds
 * at once if the volume was already at maximum. Otherwise it sets the volume again with the system
 * volume UI shown, then polls every 200 ms for up to 20 seconds. If the module's
 * disconnectRequested flag gets set, the poll ends without calling the listener.
 */
package io.mpos.comlinks.verifoneE105;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;

class VolumeCheckTask
  implements Runnable
{
  GenericOperationSuccessFailureListener listener;
  final VerifoneE105CommunicationModule module;
  
  public VolumeCheckTask(VerifoneE105CommunicationModule module, GenericOperationSuccessFailureListener listener)
  {
    this.module = module;
    this.listener = listener;
    // Runs on the constructing thread and replaces module.audioManager before run uses it.
    this.module.audioManager = ((AudioManager)module.context.getSystemService(Context.AUDIO_SERVICE));
    Log.t("VerifoneE105CommunicationModule", "current volume=" + this.module.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + " max volume=" + this.module.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
  }
  
  public void run()
  {
    int streamVolume = this.module.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    int streamMaxVolume = this.module.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    this.module.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMaxVolume, 0);
    Log.t("VerifoneE105CommunicationModule", "after setting without UI: current volume=" + this.module.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + " max volume=" + this.module.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    // The check uses the volume read before the silent set. For example, at 10 of 15 the UI path
    // is taken even if the silent set already reached 15; the first poll then sees 15 and succeeds
    // after about 200 ms.
    if (streamVolume == streamMaxVolume)
    {
      this.listener.onOperationSuccess(this, null);
      return;
    }
    // ask again, this time showing the volume UI, and wait for the user for up to 20 seconds
    this.module.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMaxVolume, AudioManager.FLAG_SHOW_UI);
    long startTime = SystemClock.elapsedRealtime();
    while (!this.module.disconnectRequested.get()) {
      try
      {
        // An interrupt skips that round's checks, and the loop keeps polling.
        Thread.sleep(200L);
        if (this.module.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == streamMaxVolume)
        {
          this.listener.onOperationSuccess(this, null);
          return;
        }
        if (SystemClock.elapsedRealtime() - startTime > 20000L)
        {
          Log.t("VerifoneE105CommunicationModule", "volume set timeout");
          // The timeout is reported with a null error, which the module's failure callback
          // replaces with its own message.
          this.listener.onOperationFailure(this, null);
          return;
        }
      }
      catch (InterruptedException e) {}
    }
  }
}
