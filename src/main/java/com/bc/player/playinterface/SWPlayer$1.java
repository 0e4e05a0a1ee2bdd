/*
 * Runnable posted to the main thread that reports a failed engine start as a play error with all
 * codes set to -1.
 */
package com.bc.player.playinterface;

class SWPlayer$1
  implements Runnable
{
  final SWPlayer player;

  SWPlayer$1(SWPlayer paramSWPlayer)
  {
    this.player = paramSWPlayer;
  }

  public void run()
  {
    this.player.onPlayError(-1, -1, -1, "startPlay failed");
  }
}
