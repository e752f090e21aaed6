package com.vungle.ads.internal.embeddedbrowser

import android.os.SystemClock

/** Monotonic clock returning the uptime in milliseconds. */
internal object UptimeClock : () -> Long {
  /**
   * Uptime stops during deep sleep, so measured gaps exclude sleep time.
   */
  override fun invoke(): Long = SystemClock.uptimeMillis()
}
