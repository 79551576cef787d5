/*
 * Records microphone audio into a named file in the app cache directory, as Opus in an Ogg
 * container at 16 kHz mono. The expected order is start, then optionally poll loudness or shown,
 * then stop to get the file, and forget to delete it. A single nullable field holds the recorder.
 * Every failure path releases the recorder and clears that field.
 */
package com.telvavan

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlin.math.sqrt

/** Records the microphone into a cache file between start and stop. */
class Mic(private val c: Context, name: String) {

    private var rec: MediaRecorder? = null
    private val file = File(c.cacheDir, name)

    @Suppress("DEPRECATION")
    fun start(): Boolean {
        // Each start first discards any earlier recording that has the same file name.
        file.delete()
        var r: MediaRecorder? = null
        return try {
            // On API 31 and later, the recorder is built with the context constructor.
            r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(c) else MediaRecorder()
            r.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            r.setOutputFormat(MediaRecorder.OutputFormat.OGG)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
            r.setAudioSamplingRate(16000)
            r.setAudioChannels(1)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            rec = r
            true
        } catch (e: Exception) {
            // The local r is released here because rec is not assigned until the very end of
            // setup.
            try { r?.release() } catch (_: Exception) {}
            release(); false
        }
    }

    /** Returns null when stopping fails or nothing was being recorded. */
    fun stop(): File? {
        val wasRecording = rec != null
        try {
            rec?.stop()
        } catch (e: Exception) {
            release(); return null
        }
        release()
        // wasRecording is read before the release call above, because release sets rec to null.
        return if (wasRecording && file.exists()) file else null
    }

    /**
     * maxAmplitude reports the peak since its previous call. Because loudness and shown both read
     * it, polling one of them also resets the other.
     */
    fun loudness(): Float =
        try { loudness(rec?.maxAmplitude ?: 0) } catch (e: Exception) { 0f }

    fun shown(): Float =
        try { shown(rec?.maxAmplitude ?: 0) } catch (e: Exception) { 0f }

    fun forget() = file.delete()

    private fun release() {
        try { rec?.release() } catch (_: Exception) {}
        rec = null
    }

    /**
     * Both functions map a peak amplitude into the range 0 to 1. For example, loudness(16384)
     * gives 0.5, and shown(3000) gives sqrt(0.25), which is 0.5.
     */
    companion object {
        fun loudness(amp: Int): Float = (amp / 32768f).coerceIn(0f, 1f)

        /** Level for display: scaled to a lower peak and square-rooted so quiet speech still shows. */
        fun shown(amp: Int): Float = sqrt((amp / 12000f).coerceIn(0f, 1f))
    }
}
