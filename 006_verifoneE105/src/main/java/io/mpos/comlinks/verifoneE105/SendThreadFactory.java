/*
 * Supplies threads named "E105Send" to the module's single-thread send executor, so outgoing
 * messages are written one at a time.
 */
package io.mpos.comlinks.verifoneE105;

import java.util.concurrent.ThreadFactory;

class SendThreadFactory
  implements ThreadFactory
{
  final VerifoneE105CommunicationModule module;

  SendThreadFactory(VerifoneE105CommunicationModule module)
  {
    this.module = module;
  }
  
  public Thread newThread(Runnable runnable)
  {
    return new Thread(runnable, "E105Send");
  }
}
