/*
 * Repeating timer task: each run calls the manager's callback for timerId, then reposts itself on
 * the handler.
 */
package uts.sdk.modules.cyKeepalive

import android.os.Handler

/**
 * 定时任务
 */
open class TimerRunnableImpl : Runnable {
  private var handler: Handler
  private var timerId: Number
  private var delayMs: Number
  private var manager: TimerManager
  constructor(manager: TimerManager, timerId: Number, delayMs: Number, handler: Handler) {
    this.manager = manager;
    this.timerId = timerId;
    this.delayMs = delayMs;
    this.handler = handler;
  }
  override fun run() {
    val cb = this.manager.getCallback(this.timerId);
    if (cb != null) {
      cb();
      // The task reposts only when a callback exists, so the loop ends once the id no longer
      // resolves.
      this.handler.postDelayed(this, this.delayMs.toLong());
    }
  }
}
