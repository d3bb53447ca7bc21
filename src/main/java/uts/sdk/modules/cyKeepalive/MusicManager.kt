/*
 * Plays a raw audio resource, found by name, on a loop through a single MediaPlayer, using
 * enabled, volume and resource settings held in a MusicConfig from createDefaultMusicConfig. The
 * setters only change that config, with two exceptions: disabling stops playback, and a volume
 * change is applied to a live player at once. start() builds a fresh player each time, and stop()
 * releases the player and clears the field.
 */
package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.media.MediaPlayer
import io.dcloud.uts.console

/**
 * 音乐管理类
 * 负责管理后台音乐播放功能
 */
open class MusicManager(private val context: Context) {
    
    // 音乐配置
    private var config: MusicConfig = createDefaultMusicConfig()
    
    // MediaPlayer实例
    private var mediaPlayer: MediaPlayer? = null
    
    /**
     * 设置是否启用后台音乐
     */
    public fun setEnabled(enabled: Boolean): Unit {
        // Enabling here does not begin playback; the caller still has to call start().
        this.config.enabled = enabled
        
        if (!enabled && mediaPlayer != null) {
            stop()
        }
    }
    
    /**
     * 设置音量
     */
    public fun setVolume(vol: Number): Unit {
        this.config.volume = vol
        if (mediaPlayer != null) {
            // MediaPlayer takes left and right gains as floats, normally 0.0 to 1.0, so 0.5 sets
            // both channels to half.
            mediaPlayer!!.setVolume(vol.toFloat(), vol.toFloat())
        }
    }
    
    /**
     * 设置音频资源ID
     */
    public fun setResId(resId: String): Unit {
        // Only the next start() uses the new name; a loop that is already playing keeps its old
        // resource.
        this.config.resId = resId
    }
    
    /**
     * 开始播放
     */
    public fun start(): Unit {
        // A disabled manager returns early and leaves any existing player untouched.
        if (!this.config.enabled) {
            return
        }
        
        try {
            val resources = context.getResources()
            val packageName = context.getPackageName()
            // getIdentifier returns 0 when the package has no raw resource with this name, so an
            // unknown name makes start a no-op and leaves the current player running.
            val resourceId = resources.getIdentifier(this.config.resId, "raw", packageName)
            
            if (resourceId != 0) {
                // A player from an earlier start() is stopped and released before the new one.
                stop()
                // MediaPlayer.create returns an already prepared player, or null on failure, so
                // start() can follow directly after the null check.
                this.mediaPlayer = MediaPlayer.create(context, resourceId)
                if (this.mediaPlayer != null) {
                    this.mediaPlayer!!.isLooping = true
                    this.mediaPlayer!!.setVolume(this.config.volume.toFloat(), this.config.volume.toFloat())
                    this.mediaPlayer!!.start()
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, and the caller gets no error.
            console.log("cy-Keepalive: 启动后台音乐失败: " + e.message)
        }
    }
    
    /**
     * 停止播放
     */
    public fun stop(): Unit {
        if (mediaPlayer != null) {
            try {
                mediaPlayer!!.stop()
                mediaPlayer!!.release()
            } catch (e: Exception) {
                console.log("cy-Keepalive: 停止后台音乐失败")
            }
            // The field is cleared even if stop or release threw, so the next start() always
            // creates a new player.
            this.mediaPlayer = null
        }
    }
}
