/*
 * Calls a listener's onTick on the main thread every fixed number of seconds, starting as soon as
 * the timer is constructed. A Runnable posted to a main-looper Handler reposts itself after each
 * tick. stop removes it and drops the handler, after which start can begin a new cycle.
 */
package com.raltefen.parchemobile.helpers;

import android.content.Context;
import android.os.Handler;

public class PeriodicTimer {

  private Context appContext;

  private Handler handler;
  private Runnable tickRunnable;

  private TickListener listener;

  private int intervalSeconds;

  public PeriodicTimer(Context context, int seconds) {
    this.appContext = context.getApplicationContext();
    this.intervalSeconds = seconds;

    // The first tick comes one interval after construction, and any tick before setListener is
    // called is dropped.
    start();
  }

  public void setListener(TickListener listener) {
    this.listener = listener;
  }

  private long getIntervalMillis() {
    return intervalSeconds * 1000;
  }

  public void start() {
    // A null handler marks the timer as stopped, so calling start while running does nothing.
    if (handler == null) {
      handler = new Handler(appContext.getMainLooper());
      tickRunnable = new Runnable() {
        @Override
        public void run() {
          notifyTick();

          // onTick may call stop, which nulls the handler. This check then ends the cycle instead
          // of reposting.
          if (handler != null) {
            handler.postDelayed(this, getIntervalMillis());
          }
        }
      };

      handler.postDelayed(tickRunnable, getIntervalMillis());
    }
  }

  public void stop() {
    if (handler != null) {
      handler.removeCallbacks(tickRunnable);
    }

    handler = null;
    tickRunnable = null;
  }

  private void notifyTick() {
    if (listener != null) {
      listener.onTick();
    }
  }

  public interface TickListener {

    void onTick();
  }
}
