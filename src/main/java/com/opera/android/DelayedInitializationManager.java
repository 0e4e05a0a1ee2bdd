/*
 * Runs startup tasks either at once or from a queue drained on the main thread after the first
 * frame. setActivity picks the mode from the device level and subscribes an EventHandler. submit
 * then queues tasks at level 1 or below and otherwise runs them on the caller's thread. Queued
 * tasks are ordered by type and started one per main-looper message: each run takes the head,
 * reposts the runner while tasks remain, and then runs the task outside the lock on the tasks
 * list.
 */
package com.opera.android;

import com.opera.android.utilities.DeviceInfoUtils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;


import java.util.Iterator;
import java.util.LinkedList;

import unnamed.StartupCompleteEvent;

public class DelayedInitializationManager
{
  private static DelayedInitializationManager instance = new DelayedInitializationManager();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Stays 0 until setActivity runs, so tasks submitted before that are queued.
   */
  private int deviceLevel;
  EventHandler eventHandler;
  /**
   * Written by the event handler without the list lock, so volatile keeps the write visible to
   * addTask.
   */
  volatile boolean firstFrameDrawn;
  private final LinkedList<Task> tasks = new LinkedList<>();

  private DelayedInitializationManager()
  {
  }

  public static DelayedInitializationManager getInstance()
  {
    return instance;
  }

  final void postIfPending()
  {
    synchronized (this.tasks)
    {
      if (this.tasks.size() > 0)
        postRunner();
      return;
    }
  }

  // Keeps the list ordered by descending task type; a new task goes before queued ones of the same type.
  private void insertTask(Task task)
  {
    synchronized (this.tasks)
    {
      Iterator<Task> iterator = this.tasks.iterator();
      int i = 0;
      while (iterator.hasNext())
      {
        // Example with ordinals: for a queue [5, 2] and a new task of type 2, the comparison with
        // 5 gives -3 and the loop moves on, then the one with the old 2 gives 0 and it stops,
        // leaving [5, new 2, old 2].
        int order = task.compareType(iterator.next());
        if (order >= 0)
          break;
        i++;
      }
      this.tasks.add(i, task);
    }
  }

  private void postRunner()
  {
    this.handler.post(this.runTasks);
  }

  private final Runnable runTasks = new TaskRunner(this);

  final void runNextTask()
  {
    Task task = null;
    synchronized (this.tasks)
    {
      if (this.tasks.size() > 0)
      {
        task = this.tasks.removeFirst();
        // Posting the next run here instead of looping lets other main-thread messages run between
        // tasks.
        postIfPending();
      }
    }
    if (task != null)
      task.run();
  }

  public void setActivity(Activity activity)
  {
    this.eventHandler = new EventHandler(this);
    EventDispatcher.register(this.eventHandler);
    // A low-memory device is level 1 and queues its tasks; others run them at once.
    this.deviceLevel = DeviceInfoUtils.isLowEndDevice(activity) ? 1 : 2;
  }

  public void addTask(Task task)
  {
    synchronized (this.tasks)
    {
      insertTask(task);
      // Only the task that makes the queue non-empty posts the runner, since a running chain
      // already reposts itself; before the first frame nothing is posted.
      if (this.firstFrameDrawn && this.tasks.size() == 1)
        postRunner();
      return;
    }
  }

  public void submit(Task task)
  {
    if (this.deviceLevel <= 1)
    {
      addTask(task);
      return;
    }
    task.run();
  }

  public boolean getFirstFrameDrawn()
  {
    return this.firstFrameDrawn;
  }

  static class TaskRunner implements Runnable {
      final DelayedInitializationManager manager;

      TaskRunner(DelayedInitializationManager manager) {
          this.manager = manager;
      }

      @Override
      public void run() {
          manager.runNextTask();
      }
  }

  static class EventHandler {
      final DelayedInitializationManager manager;

      EventHandler(DelayedInitializationManager manager) {
          this.manager = manager;
      }

      public void onFirstFrameDrawn(StartupCompleteEvent event) {
          manager.firstFrameDrawn = true;
          // Unsubscribes after the first event, so later events of this type are ignored; pending
          // tasks are then started.
          EventDispatcher.unregister(manager.eventHandler);
          manager.eventHandler = null;
          manager.postIfPending();
      }
  }

  public abstract static class Task
      implements Comparable, Runnable
  {

      private final TaskType type;

      @Override
      public int compareTo(Object other)
      {
          return compareType((Task)other);
      }

      public int compareType(Task task)
      {
          // Positive when this task's type is declared later in TaskType, so later-declared types
          // sit nearer the head and run first.
          return type.ordinal() - task.type.ordinal();
      }

      @Override
      public String toString()
      {
          return type.toString();
      }

      public Task(TaskType taskType)
      {
          type = taskType;
      }
  }

  public enum TaskType
  {
      CreateNativeFonts,
      ScheduleLoadingTopUrls,
      InitStartPageOnlineItem,
      ForceMarketingCenterCheck,
      LoadDrarinoSearchEngines,
      LoadDrarinoSearchHotWords,
      InitStartPageOfflineItem,
      WebViewProxyConfig,
      WebViewAdjustRenderPriority,
      WebViewLoadUserJs,
      InitSpeedDialFarmPage,
      LoadErrorPageLinks,
      UploadClientInfo,
      CreateThumbnailDiskCache,
      StartIntent,
      PluginCheckUpdate,
      InitOperaFunctionMenu
  }
}
