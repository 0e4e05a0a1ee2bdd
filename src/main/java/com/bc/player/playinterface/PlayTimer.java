/*
 * Counts down a play session's allowed time in one-second ticks for SWPlayer. Each tick goes to
 * the player's time listener, every sixtieth tick triggers a heartbeat request, and expiry reports
 * a time-out to the same listener.
 */
package com.bc.player.playinterface;

import android.os.CountDownTimer;

class PlayTimer extends CountDownTimer
{
  private long elapsedMillis = 0L;
  final SWPlayer player;

  PlayTimer(SWPlayer paramSWPlayer, long paramLong)
  {
    super(paramLong, 1000L);
    this.player = paramSWPlayer;
  }

  public void onFinish()
  {
    SWPlayer.LOGGER.debug("PlayTimer time out");
    if (this.player.playTimeListener != null)
      this.player.playTimeListener.onPlayTimeOut();
  }

  public void onTick(long paramLong)
  {
    // Sends a heartbeat once per minute of play.
    this.elapsedMillis += 1000L;
    // Elapsed time comes from counting ticks, not from the remaining time. It resets before the
    // heartbeat, so the next one follows sixty ticks later.
    if (this.elapsedMillis >= 60000L)
    {
      this.elapsedMillis = 0L;
      this.player.startHeartbeat();
    }
    if (this.player.playTimeListener != null)
      this.player.playTimeListener.onPlayTimeTick(paramLong);
  }
}
