/*
 * Wraps a Runnable so that a RuntimeException thrown by its run is logged under the module's tag
 * instead of propagating out of run.
 */
package io.mpos.comlinks.verifoneE105;

import io.mpos.shared.helper.Log;

class ErrorLoggingRunnable
  implements Runnable
{
  Runnable runnable;
  
  public ErrorLoggingRunnable(Runnable runnable)
  {
    this.runnable = runnable;
  }
  
  public void run()
  {
    try
    {
      this.runnable.run();
      return;
    }
    catch (RuntimeException e)
    {
      Log.e("VerifoneE105CommunicationModule", "receive runnable threw an exception: " + e.getLocalizedMessage(), e);
    }
  }
}
