/*
 * Holds at most one CPU wake lock and one Wi-Fi lock for the app, and opens the
 * battery-optimization settings. Each acquire method does nothing while its lock field is set.
 * Each release method frees a held lock and clears the field, so the next acquire makes a fresh
 * lock. Failures are logged, not thrown.
 */
package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.WifiLock
import android.os.Build
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.provider.Settings

import io.dcloud.uts.compareTo
import io.dcloud.uts.console

/**
 * WakeLock管理器
 */
open class WakeLockManager {
  private var context: Context

  private var wakeLock: WakeLock? = null

  private var wifiLock: WifiLock? = null

  /**
   * Read only when acquire creates a new lock, so a setConfig call takes effect only after the
   * next release.
   */
  private var config: WakeLockConfig = createDefaultWakeLockConfig()

  private var powerManager: PowerManager? = null

  constructor(context: Context) {
    this.context = context;
    this.powerManager =
      context.getSystemService(Context.POWER_SERVICE) as PowerManager;
  }
  /**
   * 设置WakeLock配置
   */
  fun setConfig(type: Number, tag: String) {
    this.config.type = type
    this.config.tag = tag
  }

  /**
   * 获取WakeLock
   */
  fun acquire(timeout: Number) {
    try {
      if (this.powerManager != null && this.wakeLock == null) {
        this.wakeLock = this.powerManager!!.newWakeLock(
          this.config.type.toInt(),
          "cy-Keepalive:" + this.config.tag
        );
        // With reference counting off, a single release() frees the lock.
        this.wakeLock!!.setReferenceCounted(false);

        // 如果设置了超时时间
        if (timeout > 0) {
          this.wakeLock!!.acquire(timeout.toLong());
        } else {
          this.wakeLock!!.acquire();
        }
      }
    } catch (e: Exception) {
      console.log("cy-Keepalive: 获取WakeLock失败: " + e.message);
    }
  }

  /**
   * 释放WakeLock
   */
  fun release() {
    if (this.wakeLock != null) {
      // The isHeld check skips releasing a lock that a timeout already dropped. The field is
      // cleared either way.
      if (this.wakeLock!!.isHeld()) {
        try {
          this.wakeLock!!.release();
        } catch (e: Exception) {
          console.log("cy-Keepalive: 释放WakeLock失败");
        }
      }
    }
    this.wakeLock = null;
  }

  /**
   * 获取WiFi锁
   */
  fun acquireWifi() {
    try {
      val wifiManager =
        this.context.getApplicationContext().getSystemService(
          Context.WIFI_SERVICE
        ) as WifiManager;
      if (wifiManager != null && this.wifiLock == null) {
        // High-performance mode with no timeout, so the lock stays until releaseWifi.
        this.wifiLock = wifiManager.createWifiLock(
          WifiManager.WIFI_MODE_FULL_HIGH_PERF,
          "cy-Keepalive:WifiLock"
        );
        this.wifiLock!!.acquire();
      }
    } catch (e: Exception) {
      console.log("cy-Keepalive: WiFi锁定失败");
    }
  }

  /**
   * 释放WiFi锁
   */
  fun releaseWifi() {
    if (this.wifiLock != null) {
      if (this.wifiLock!!.isHeld()) {
        try {
          this.wifiLock!!.release();
        } catch (e: Exception) {
          console.log("cy-Keepalive: WiFi解锁失败");
        }
      }
    }
    this.wifiLock = null;
  }

  /**
   * 检查是否已加入电池优化白名单
   */
  fun isIgnoringBatteryOptimizations(): Boolean {
    // The whitelist query exists from API 23 (M). On older versions, and when powerManager is
    // null, the method reports true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (this.powerManager != null) {
        return this.powerManager!!.isIgnoringBatteryOptimizations(context.getPackageName());
      }
    }
    return true; // Android 6.0以下默认返回true
  }

  /**
   * 请求加入电池优化白名单
   */
  fun requestIgnoreBatteryOptimizations() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Skips the system prompt when the app is already exempt.
      if (!this.isIgnoringBatteryOptimizations()) {
        try {
          val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
          intent.setData(Uri.parse("package:" + context.getPackageName()));
          // NEW_TASK lets startActivity run from a context that is not an activity.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        } catch (e: Exception) {
          console.log("cy-Keepalive: 请求忽略电池优化失败");
        }
      }
    }
  }

  /**
   * 打开电池优化设置页面
   */
  fun openBatteryOptimizationSettings() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Opens the general exemption list rather than a prompt for this package. Below M nothing
        // happens.
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
    } catch (e: Exception) {
      console.log("cy-Keepalive: 打开电池优化设置失败");
    }
  }

  /**
   * 清理资源
   */
  fun cleanup() {
    // Frees both locks, after which acquire and acquireWifi can create new ones.
    this.release();
    this.releaseWifi();
  }
}
