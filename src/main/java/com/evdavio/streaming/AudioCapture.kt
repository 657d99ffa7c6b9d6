package com.evdavio.streaming

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import app.logging.FileLogger

/**
 * Microphone capture: 16-bit PCM from AudioRecord at the configured rate and channel count, handed
 * to the audio callback as (buffer, offset, length, timestampNs) on a capture thread.
 */
class AudioCapture {
    private var sampleRate = 48000
    private var channels = 2
    @Volatile private var callback: ((ByteArray, Int, Int, Long) -> Unit)? = null
    @Volatile private var thread: Thread? = null
    private var record: AudioRecord? = null

    fun configure(sampleRate: Int, channels: Int) {
        this.sampleRate = sampleRate
        this.channels = channels
    }

    fun setAudioCallback(callback: (ByteArray, Int, Int, Long) -> Unit) {
        this.callback = callback
    }

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        if (thread != null) return true
        val channelMask = if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        val minSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        // 20 ms of audio per read, never less than the device minimum.
        val chunk = maxOf(sampleRate / 50 * channels * 2, if (minSize > 0) minSize else 0)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, chunk * 2)
        } catch (e: Exception) {
            FileLogger.error(TAG, "AudioRecord unavailable: ${e.message}")
            return false
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            FileLogger.error(TAG, "AudioRecord not initialized")
            rec.release()
            return false
        }
        record = rec
        rec.startRecording()
        val t = Thread({
            val buffer = ByteArray(chunk)
            val bytesPerSecond = sampleRate.toLong() * channels * 2
            val startNs = System.nanoTime()
            var bytesRead = 0L
            while (thread === Thread.currentThread()) {
                val n = rec.read(buffer, 0, buffer.size)
                if (n > 0) {
                    // Timestamp from the sample count; a read that returns ahead of real time
                    // waits for it.
                    val ptsNs = startNs + bytesRead * 1_000_000_000L / bytesPerSecond
                    bytesRead += n
                    val aheadMs = (ptsNs - System.nanoTime()) / 1_000_000L
                    if (aheadMs > 0) {
                        try { Thread.sleep(aheadMs) } catch (e: InterruptedException) { break }
                    }
                    callback?.invoke(buffer, 0, n, ptsNs)
                } else {
                    try { Thread.sleep(20) } catch (e: InterruptedException) { break }
                }
            }
        }, "audio-capture")
        t.isDaemon = true
        thread = t
        t.start()
        FileLogger.info(TAG, "Audio capture started: ${sampleRate} Hz, $channels ch")
        return true
    }

    fun stop() {
        val t = thread ?: return
        thread = null
        t.interrupt()
        try { t.join(500) } catch (_: InterruptedException) {}
        record?.let {
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        record = null
        FileLogger.info(TAG, "Audio capture stopped")
    }

    private companion object {
        const val TAG = "AudioCapture"
    }
}
