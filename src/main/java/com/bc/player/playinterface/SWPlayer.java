/*
 * Wraps a play engine loaded at run time and drives one remote play session. startPlay(Context,
 * ...) sends a StartPlayTask. Its success callback stores the session details, picks a PlayConfig,
 * starts the engine stream and starts a PlayTimer that sends heartbeats and reports time-out.
 * Engine callbacks reach this object through dynamic proxies created in the set...Listener
 * methods, and invoke forwards them to same-named methods that pass them to the caller's
 * listeners. stopPlay stops the engine and sends one DisconnectTask; if the start request is still
 * pending, the disconnect is sent when its play id arrives.
 */
package com.bc.player.playinterface;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bc.player.core.IPlayEngine;
import com.bc.player.core.PlayCallback.PlayListener;
import com.bc.player.core.PlayCallback.PlayPropertyChangedListener;
import com.bc.player.core.PlayCallback.PlayRealTimeListener;
import com.bc.player.core.SWPlayProperty;
import com.bc.player.playinterface.IPlayCallback.IPlayListener;
import com.bc.player.playinterface.IPlayCallback.IPlayPropertyChangedListener;
import com.bc.player.playinterface.IPlayCallback.IPlayRealTimeListener;
import com.bc.player.playinterface.IPlayCallback.IPlayTimeListener;
import com.bc.player.playinterface.task.DisconnectTask;
import com.bc.player.playinterface.task.NetworkTask;
import com.bc.player.playinterface.task.NetworkTask.NetworkTaskListener;
import com.bc.player.playinterface.task.PlayHeartbeat;
import com.bc.player.playinterface.task.StartPlayTask;
import com.bc.player.playinterface.task.UnbindTask;
import com.bc.player.playinterface.model.PlayConfig;
import com.bc.player.playinterface.model.PlayQueueInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

public class SWPlayer
  implements IPlayListener, IPlayPropertyChangedListener, IPlayRealTimeListener, ISWPlayer, NetworkTaskListener, InvocationHandler
{
  /**
   * Package-visible so PlayTimer can log through it.
   */
  static final Logger LOGGER = Logger.create("SWPlayer");
  private static final long TIME_MINUTE = 60000L;
  private static final long TIME_SECOND = 1000L;
  /**
   * Values of playLevel, matched against PlayConfig.getPlayLevel(). 0 is also stored when a config
   * search finds nothing.
   */
  public static final int PLAY_LEVEL_NONE = 0;
  public static final int PLAY_LEVEL_HIGH = 1;
  public static final int PLAY_LEVEL_MIDDLE = 2;
  public static final int PLAY_LEVEL_LOW = 3;
  public static final int UNBIND_TYPE_CLOUD_GAME_TIME_OVER = 0;
  public static final int UNBIND_REASON_EXIT_BY_USER = 0;
  public static final int UNBIND_REASON_EXIT_BY_ERROR = 1;
  public static final int UNBIND_REASON_EXIT_BY_TIME_OVER = 2;
  public static final int UNBIND_REASON_EXIT_BY_UNKUOWN = -1;
  /**
   * Bound to the main looper, so the start-failure error posted in onNetworkSuccess runs on the
   * main thread.
   */
  private static Handler sHandler = new Handler(Looper.getMainLooper());
  private Context context;
  private IPlayEngine playEngine;
  private IPlayListener playListener;
  private IPlayPropertyChangedListener playPropertyChangedListener;
  private IPlayRealTimeListener playRealTimeListener;
  /**
   * Package-visible because PlayTimer reads it directly on each tick and at time-out.
   */
  IPlayTimeListener playTimeListener;
  private String padCode;
  private String playId;
  /**
   * In seconds. 600 is used until a start response supplies its own value, which is multiplied by
   * 1000 for the PlayTimer and passed to onPlayStarted.
   */
  private int playTimeout = 600;
  private PlayTimer playTimer;
  private boolean vipPlay;
  /**
   * Both renew values are copied from the start response and are only exposed through getters.
   */
  private int renewTipsTime = 0;
  private int renewKeepTime = 0;
  private StartPlayTask startPlayTask;
  /**
   * Set only when a start request fails while queueing is enabled.
   */
  private PlayQueueInfo playQueueInfo;
  /**
   * Passed into StartPlayTask when it is built, so it must be set before startPlay to take effect.
   */
  private boolean enableQueue = false;
  /**
   * Once set, neither flag is cleared anywhere in this class. Each instance therefore sends at
   * most one disconnect and one unbind request.
   */
  private boolean disconnectSent = false;
  private boolean unbindSent = false;
  /**
   * Set by stopPlay and cleared by startPlay. It lets onNetworkSuccess skip starting the engine
   * for a session stopped while its request was pending.
   */
  private boolean playStopped = false;
  /**
   * Task references are kept so the network callbacks can tell which request finished by comparing
   * identity.
   */
  private DisconnectTask disconnectTask;
  private UnbindTask unbindTask;
  /**
   * Taken from the latest successful start response and searched by changePlayLevel and the
   * find...Config methods.
   */
  private List<PlayConfig> playConfigList;
  private int playLevel;
  private PlayHeartbeat heartbeatTask;
  /**
   * Stored by startPlay and forwarded to the engine only after the start request succeeds.
   */
  private String sessionId;
  private String sessionKey;
  private Map<String, String> extraParams;

  /**
   * Creates the engine through the no-argument constructor of the class held by SWPlayLoader. Both
   * Exceptions and Errors are wrapped in SWPlayException, so callers catch one type.
   */
  public SWPlayer() throws SWPlayException
  {
    try
    {
      this.playEngine = ((IPlayEngine)SWPlayLoader.get().engineClass.newInstance());
    }
    catch (Exception localException)
    {
      throw new SWPlayException(localException);
    }
    catch (Error localError)
    {
      throw new SWPlayException(localError);
    }
  }

  /**
   * Needs a play id, so a stop issued before the start request succeeds sends nothing yet;
   * onNetworkSuccess calls this again once the id is known. The flag is set before the task
   * starts, so repeated calls send a single request.
   */
  private void disconnectIfNeeded()
  {
    LOGGER.debug("doDisconnectIfNeed playId:" + this.playId + " send:" + this.disconnectSent);
    if ((this.playId != null) && (!this.disconnectSent))
    {
      this.disconnectSent = true;
      this.disconnectTask = new DisconnectTask(this.playId);
      this.disconnectTask.setListener(this);
      this.disconnectTask.start(this.context);
    }
  }

  /**
   * Returns the first non-null config flagged as default and records its level in playLevel as a
   * side effect. With no match, playLevel becomes 0 and null is returned, so the engine starts
   * with SWPlayerProperty defaults. A null or empty list returns early and leaves playLevel
   * unchanged.
   */
  private PlayConfig findDefaultConfig()
  {
    if ((this.playConfigList == null) || (this.playConfigList.size() == 0))
      return null;
    for (int i = 0; i < this.playConfigList.size(); i++)
    {
      PlayConfig localPlayConfig = (PlayConfig)this.playConfigList.get(i);
      if ((localPlayConfig != null) && (localPlayConfig.isDefault()))
      {
        this.playLevel = localPlayConfig.getPlayLevel();
        return localPlayConfig;
      }
    }
    this.playLevel = 0;
    return null;
  }

  /**
   * Same search and side effects as findDefaultConfig, but it picks the first config at level 1;
   * used for VIP sessions.
   */
  private PlayConfig findHighConfig()
  {
    if ((this.playConfigList == null) || (this.playConfigList.size() == 0))
      return null;
    for (int i = 0; i < this.playConfigList.size(); i++)
    {
      PlayConfig localPlayConfig = (PlayConfig)this.playConfigList.get(i);
      if ((localPlayConfig != null) && (localPlayConfig.getPlayLevel() == 1))
      {
        this.playLevel = localPlayConfig.getPlayLevel();
        return localPlayConfig;
      }
    }
    this.playLevel = 0;
    return null;
  }

  /**
   * Package-private; the value is in seconds.
   */
  int getPlayTimeout()
  {
    return this.playTimeout;
  }

  /**
   * Applies the fps, resolution and bitrate of the first config at the requested level to the
   * running engine, then records the level. Example: with configs at levels 1 and 3,
   * changePlayLevel(2) logs and returns false, leaving the stream and playLevel unchanged.
   */
  public boolean changePlayLevel(int paramInt)
  {
    if ((this.playConfigList == null) || (this.playConfigList.size() == 0))
    {
      LOGGER.info("changePlayLevel error: playConfigList is empty");
      return false;
    }
    for (int i = 0; i < this.playConfigList.size(); i++)
    {
      PlayConfig localPlayConfig = (PlayConfig)this.playConfigList.get(i);
      if ((localPlayConfig != null) && (localPlayConfig.getPlayLevel() == paramInt))
      {
        setFps(localPlayConfig.getFps());
        setResolution(localPlayConfig.getResolution());
        setBitrate(localPlayConfig.getBitrate());
        this.playLevel = paramInt;
        LOGGER.info("changePlayLevel success playLevel " + paramInt);
        return true;
      }
    }
    LOGGER.info("changePlayLevel error: not find playLevel " + paramInt);
    return false;
  }

  public int getCurrentPlayLevel()
  {
    return this.playLevel;
  }

  public Fragment getFragment()
  {
    return this.playEngine.getFragment();
  }

  public String getPadCode()
  {
    return this.padCode;
  }

  public String getPlayId()
  {
    return this.playId;
  }

  public PlayQueueInfo getPlayQueueInfo()
  {
    return this.playQueueInfo;
  }

  public int getRenewKeepTime()
  {
    return this.renewKeepTime;
  }

  public int getRenewTipsTime()
  {
    return this.renewTipsTime;
  }

  public boolean hasQueueInfo()
  {
    return this.playQueueInfo != null;
  }

  // Engine callbacks arrive through a proxy and are forwarded to the same-named method of this player.
  public Object invoke(Object paramObject, Method paramMethod, Object[] paramArrayOfObject)
  {
    try
    {
      // The engine's first-frame callback has no counterpart here, so it becomes onPlayStarted
      // carrying the session timeout in seconds.
      if ("onFirstFrameDrew".equals(paramMethod.getName()))
      {
        onPlayStarted(this.playTimeout);
        return null;
      }
      // getDeclaredMethod looks only at methods declared on this class, matched by name and
      // parameter types. Any lookup failure, or an exception thrown by a listener, is only logged
      // and never reaches the engine.
      getClass().getDeclaredMethod(paramMethod.getName(), paramMethod.getParameterTypes()).invoke(this, paramArrayOfObject);
      return null;
    }
    catch (Throwable localThrowable)
    {
      LOGGER.error("invoke method " + paramMethod.getName() + " failed", localThrowable);
    }
    return null;
  }

  public boolean isEnableQueue()
  {
    return this.enableQueue;
  }

  public boolean isGrayMode()
  {
    return this.playEngine.isGrayMode();
  }

  public boolean isVipPlay()
  {
    return this.vipPlay;
  }

  /**
   * This and the other property callbacks below come in through invoke and pass the value on
   * unchanged. The value is dropped when no property listener is set.
   */
  public void onBitrateChanged(int paramInt)
  {
    if (this.playPropertyChangedListener != null)
      this.playPropertyChangedListener.onBitrateChanged(paramInt);
  }

  public void onEncodeTypeChanged(int paramInt)
  {
    if (this.playPropertyChangedListener != null)
      this.playPropertyChangedListener.onEncodeTypeChanged(paramInt);
  }

  public void onFpsChanged(int paramInt)
  {
    if (this.playPropertyChangedListener != null)
      this.playPropertyChangedListener.onFpsChanged(paramInt);
  }

  public void onMaxIdrChanged(int paramInt)
  {
    if (this.playPropertyChangedListener != null)
      this.playPropertyChangedListener.onMaxIdrChanged(paramInt);
  }

  /**
   * Only a failed start request reaches the play listener; failures of the other tasks are just
   * logged. Queue info is stored before onPlayError runs, so the listener can already call
   * hasQueueInfo and getPlayQueueInfo.
   */
  public void onNetworkError(NetworkTask paramNetworkTask, String paramString)
  {
    LOGGER.info("onNetworkError:" + paramNetworkTask + " error:" + paramString);
    if (paramNetworkTask == this.startPlayTask)
    {
      if (isEnableQueue())
        this.playQueueInfo = this.startPlayTask.getPlayQueueInfo();
      onPlayError(-1, -1, paramNetworkTask.getErrorCode(), paramNetworkTask.getErrorMessage());
      return;
    }
  }

  /**
   * Stores the play id before anything else. A stop issued while the request was pending can then
   * still send its disconnect.
   */
  public void onNetworkSuccess(NetworkTask paramNetworkTask)
  {
    if (paramNetworkTask == this.startPlayTask)
    {
      this.playId = this.startPlayTask.getPlayId();
      // stopPlay ran while the request was pending, so the engine is not started and only the
      // disconnect goes out.
      if (this.playStopped)
      {
        disconnectIfNeeded();
        return;
      }
      this.padCode = this.startPlayTask.getPadCode();
      this.playTimeout = this.startPlayTask.getTimeout();
      this.vipPlay = this.startPlayTask.isVipPlay();
      this.renewTipsTime = this.startPlayTask.getRenewTipsTime();
      this.renewKeepTime = this.startPlayTask.getRenewKeepTime();
      // Fields not set from a config keep SWPlayerProperty defaults, for example quality level 0
      // and AV detail enabled.
      SWPlayerProperty localSWPlayerProperty = new SWPlayerProperty();
      this.playConfigList = this.startPlayTask.getPlayConfigList();
      PlayConfig localPlayConfig;
      if (this.vipPlay)
        localPlayConfig = findHighConfig();
      else
        localPlayConfig = findDefaultConfig();
      if (localPlayConfig != null)
      {
        localSWPlayerProperty.setResolutionLevel(localPlayConfig.getResolution());
        localSWPlayerProperty.setBitrate(localPlayConfig.getBitrate());
        localSWPlayerProperty.setFps(localPlayConfig.getFps());
        localSWPlayerProperty.setEnableAudio(localPlayConfig.isEnableAudio());
        localSWPlayerProperty.setEncodeType(localPlayConfig.getEncodeType());
        localSWPlayerProperty.setMaxIdr(localPlayConfig.getMaxIdr());
      }
      // A false return from the engine is reported through the main-thread handler rather than
      // inline. The timer below is still created, and the posted onPlayError then cancels whatever
      // timer is current.
      if (!startPlay(this.startPlayTask.getStreamUrl(), this.startPlayTask.getStreamToken(), this.sessionId, this.sessionKey, this.extraParams, localSWPlayerProperty))
        sHandler.post(new SWPlayer$1(this));
      // Cancels any earlier countdown first so two timers never feed the listener. Example: a
      // 600-second timeout gives a 600000 ms countdown with about 600 ticks and a heartbeat every
      // 60 of them.
      if (this.playTimer != null)
        this.playTimer.cancel();
      this.playTimer = new PlayTimer(this, 1000L * this.playTimeout);
      this.playTimer.start();
      return;
    }
    if ((paramNetworkTask == this.disconnectTask) || (paramNetworkTask == this.heartbeatTask) || (paramNetworkTask == this.unbindTask));
  }

  /**
   * Reached from the engine through invoke, from onNetworkError and from the posted start-failure
   * runnable. In each case the countdown is cancelled after the listener is told.
   */
  public void onPlayError(int paramInt1, int paramInt2, int paramInt3, String paramString)
  {
    if (this.playListener != null)
      this.playListener.onPlayError(paramInt1, paramInt2, paramInt3, paramString);
    if (this.playTimer != null)
      this.playTimer.cancel();
  }

  public void onPlayReady(boolean paramBoolean)
  {
    if (this.playListener != null)
      this.playListener.onPlayReady(paramBoolean);
  }

  public void onPlayReconnectStart(int paramInt1, int paramInt2, int paramInt3, int paramInt4, String paramString)
  {
    if (this.playListener != null)
      this.playListener.onPlayReconnectStart(paramInt1, paramInt2, paramInt3, paramInt4, paramString);
  }

  public void onPlayReconnectSuccess()
  {
    if (this.playListener != null)
      this.playListener.onPlayReconnectSuccess();
  }

  /**
   * Also called by invoke for the engine's first-frame callback, where the argument is playTimeout
   * in seconds.
   */
  public void onPlayStarted(int paramInt)
  {
    if (this.playListener != null)
      this.playListener.onPlayStarted(paramInt);
  }

  public void onQualityLevelChanged(int paramInt)
  {
    if (this.playPropertyChangedListener != null)
      this.playPropertyChangedListener.onQualityLevelChanged(paramInt);
  }

  public void onResolutionLevelChanged(int paramInt1, int paramInt2)
  {
    if (this.playPropertyChangedListener != null)
      this.playPropertyChangedListener.onResolutionLevelChanged(paramInt1, paramInt2);
  }

  /**
   * Real-time statistics are forwarded only when a real-time listener is set.
   */
  public void onUpdateAVDetail(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (this.playRealTimeListener != null)
      this.playRealTimeListener.onUpdateAVDetail(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  public void onUpdateNetworkDelay(int paramInt)
  {
    if (this.playRealTimeListener != null)
      this.playRealTimeListener.onUpdateNetworkDelay(paramInt);
  }

  /**
   * Re-enables playback on the engine; no network request is made.
   */
  public void play()
  {
    setEnablePlay(true);
  }

  public void sendBackKeyEvent()
  {
    this.playEngine.sendBackKeyEvent();
  }

  public void sendHomeKeyEvent()
  {
    this.playEngine.sendHomeKeyEvent();
  }

  public void sendMenuKeyEvent()
  {
    this.playEngine.sendMenuKeyEvent();
  }

  public void setBitrate(int paramInt)
  {
    this.playEngine.setBitrate(paramInt);
  }

  public void setEnablePlay(boolean paramBoolean)
  {
    this.playEngine.setEnablePlay(paramBoolean);
  }

  /**
   * Affects only later startPlay calls, and also decides whether onNetworkError keeps the failed
   * task's queue info.
   */
  public void setEnableQueue(boolean paramBoolean)
  {
    this.enableQueue = paramBoolean;
  }

  public void setFps(int paramInt)
  {
    this.playEngine.setFps(paramInt);
  }

  public void setGrayMode(boolean paramBoolean)
  {
    this.playEngine.setGrayMode(paramBoolean);
  }

  /**
   * Registers with the engine a proxy that implements the loader's renderClass and uses this
   * object as its handler, so engine events pass through invoke. The cast succeeds only if
   * renderClass is PlayListener or extends it.
   */
  public void setPlayListener(IPlayListener paramIPlayListener)
  {
    this.playListener = paramIPlayListener;
    Class localClass = SWPlayLoader.get().renderClass;
    PlayListener localPlayListener = (PlayListener)Proxy.newProxyInstance(localClass.getClassLoader(), new Class[] { localClass }, this);
    this.playEngine.setPlayListener(localPlayListener);
  }

  /**
   * Same proxy scheme as setPlayListener, using the loader's clockClass.
   */
  public void setPlayPropertyChangedListener(IPlayPropertyChangedListener paramIPlayPropertyChangedListener)
  {
    this.playPropertyChangedListener = paramIPlayPropertyChangedListener;
    Class localClass = SWPlayLoader.get().clockClass;
    PlayPropertyChangedListener localPlayPropertyChangedListener = (PlayPropertyChangedListener)Proxy.newProxyInstance(localClass.getClassLoader(), new Class[] { localClass }, this);
    this.playEngine.setPlayPropertyChangedListener(localPlayPropertyChangedListener);
  }

  /**
   * Same proxy scheme as setPlayListener, using the loader's netClass.
   */
  public void setPlayRealTimeListener(IPlayRealTimeListener paramIPlayRealTimeListener)
  {
    this.playRealTimeListener = paramIPlayRealTimeListener;
    Class localClass = SWPlayLoader.get().netClass;
    PlayRealTimeListener localPlayRealTimeListener = (PlayRealTimeListener)Proxy.newProxyInstance(localClass.getClassLoader(), new Class[] { localClass }, this);
    this.playEngine.setPlayRealTimeListener(localPlayRealTimeListener);
  }

  /**
   * Nothing is registered with the engine; PlayTimer reads this field directly.
   */
  public void setPlayTimeListener(IPlayTimeListener paramIPlayTimeListener)
  {
    this.playTimeListener = paramIPlayTimeListener;
  }

  public void setQuality(int paramInt)
  {
    this.playEngine.setQuality(paramInt);
  }

  public void setResolution(int paramInt)
  {
    this.playEngine.setResolution(paramInt);
  }

  /**
   * Convenience overloads fill the missing arguments with null. In the three-argument form, the
   * last string goes to the last parameter of the full method, not to the session id.
   */
  public boolean startPlay(Context paramContext, String paramString)
  {
    return startPlay(paramContext, paramString, null, null, null, null);
  }

  public boolean startPlay(Context paramContext, String paramString1, String paramString2)
  {
    return startPlay(paramContext, paramString1, null, null, null, paramString2);
  }

  public boolean startPlay(Context paramContext, String paramString1, String paramString2, String paramString3, Map<String, String> paramMap)
  {
    return startPlay(paramContext, paramString1, paramString2, paramString3, paramMap, null);
  }

  /**
   * Returns false and does nothing while an earlier start request is running or when the context
   * is null. Otherwise it clears playStopped and sends the request, whose result arrives in
   * onNetworkSuccess or onNetworkError. A true return means only that the request was sent.
   */
  public boolean startPlay(Context paramContext, String paramString1, String paramString2, String paramString3, Map<String, String> paramMap, String paramString4)
  {
    if ((this.startPlayTask != null) && (this.startPlayTask.getStatus() == AsyncTask.Status.RUNNING))
      return false;
    if (paramContext == null)
      return false;
    // The disconnect, heartbeat and unbind tasks started later receive this application context,
    // not the caller's.
    this.context = paramContext.getApplicationContext();
    this.sessionId = paramString2;
    this.sessionKey = paramString3;
    this.extraParams = paramMap;
    this.playStopped = false;
    this.startPlayTask = new StartPlayTask(paramString1, this.enableQueue, paramString4);
    this.startPlayTask.setListener(this);
    this.startPlayTask.start(paramContext);
    return true;
  }

  /**
   * Copies every field of the public property object into the engine's SWPlayProperty and starts
   * the stream directly. This path uses no start request, play id or timer, and a null property
   * throws NullPointerException.
   */
  public boolean startPlay(String paramString1, String paramString2, SWPlayerProperty paramSWPlayerProperty)
  {
    SWPlayProperty localSWPlayProperty = new SWPlayProperty();
    localSWPlayProperty.setQualityLevel(paramSWPlayerProperty.getQualityLevel());
    localSWPlayProperty.setEncodeType(paramSWPlayerProperty.getEncodeType());
    localSWPlayProperty.setResolutionLevel(paramSWPlayerProperty.getResolutionLevel());
    localSWPlayProperty.setEnableAudio(paramSWPlayerProperty.isEnableAudio());
    localSWPlayProperty.setBitrate(paramSWPlayerProperty.getBitrate());
    localSWPlayProperty.setFps(paramSWPlayerProperty.getFps());
    localSWPlayProperty.setMaxIdr(paramSWPlayerProperty.getMaxIdr());
    localSWPlayProperty.setEnableAVDetail(paramSWPlayerProperty.isEnableAVDetail());
    localSWPlayProperty.setEnableShowDelay(paramSWPlayerProperty.isEnableShowDelay());
    return this.playEngine.startPlay(paramString1, paramString2, localSWPlayProperty);
  }

  /**
   * Same field copy as the three-argument form, plus session id, key and extra map for the
   * engine's six-argument startPlay. onNetworkSuccess uses this overload.
   */
  public boolean startPlay(String paramString1, String paramString2, String paramString3, String paramString4, Map<String, String> paramMap, SWPlayerProperty paramSWPlayerProperty)
  {
    SWPlayProperty localSWPlayProperty = new SWPlayProperty();
    localSWPlayProperty.setQualityLevel(paramSWPlayerProperty.getQualityLevel());
    localSWPlayProperty.setEncodeType(paramSWPlayerProperty.getEncodeType());
    localSWPlayProperty.setResolutionLevel(paramSWPlayerProperty.getResolutionLevel());
    localSWPlayProperty.setEnableAudio(paramSWPlayerProperty.isEnableAudio());
    localSWPlayProperty.setBitrate(paramSWPlayerProperty.getBitrate());
    localSWPlayProperty.setFps(paramSWPlayerProperty.getFps());
    localSWPlayProperty.setMaxIdr(paramSWPlayerProperty.getMaxIdr());
    localSWPlayProperty.setEnableAVDetail(paramSWPlayerProperty.isEnableAVDetail());
    localSWPlayProperty.setEnableShowDelay(paramSWPlayerProperty.isEnableShowDelay());
    return this.playEngine.startPlay(paramString1, paramString2, paramString3, paramString4, paramMap, localSWPlayProperty);
  }

  /**
   * Called by PlayTimer about once a minute. Each call replaces heartbeatTask with a new request
   * for the current play id, using the context saved by startPlay.
   */
  void startHeartbeat()
  {
    this.heartbeatTask = new PlayHeartbeat(this.playId);
    this.heartbeatTask.setListener(this);
    this.heartbeatTask.start(this.context);
  }

  /**
   * Marks the session stopped first so a pending start request won't start the engine. It then
   * stops the engine and the countdown, and sends the disconnect if a play id is already known.
   */
  public void stopPlay()
  {
    this.playStopped = true;
    this.playEngine.stopPlay();
    if (this.playTimer != null)
      this.playTimer.cancel();
    disconnectIfNeeded();
  }

  /**
   * Uses the play id passed in, not the stored one, and skips the request when it is null. Like
   * the disconnect, it is sent at most once per instance, using the context saved by startPlay.
   */
  public void unbindDevice(String paramString1, String paramString2, int paramInt1, int paramInt2, String paramString3)
  {
    LOGGER.debug("unbindDevice playId:" + paramString1 + " appId:" + paramString2 + " send:" + this.unbindSent);
    if ((paramString1 != null) && (!this.unbindSent))
    {
      this.unbindSent = true;
      this.unbindTask = new UnbindTask(paramString1, paramString2, paramInt1, paramInt2, paramString3);
      this.unbindTask.setListener(this);
      this.unbindTask.start(this.context);
    }
  }
}
