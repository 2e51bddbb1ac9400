/*
 * Runs device audio for a voice room. start opens a 48 kHz mono 16-bit AudioTrack in communication
 * mode. A playback thread then pulls a VoicePcm mix every 20 ms, resamples and writes it, while
 * receive feeds incoming packets to that mixer. setMicEnabled, allowed only after start, opens an
 * AudioRecord whose thread passes each 960-sample block, packed by VoicePcm.captureFrame, to the
 * listener. Each worker loops while its volatile field still points at it. stop and stopCapture
 * end a worker by clearing that field, stopping the device, then interrupting and joining for up
 * to one second before release.
 */
package ru.valrotra.mobile;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/** Звук голосовой комнаты: смесь VoicePcm на выход и кадры микрофона по 20 мс. */
final class VoiceAudio {
    interface Listener {
        /** Готовый 641-байтный пакет микрофона. */
        void onCaptured(byte[] frame);
        /** Воспроизведение остановилось само. */
        void onAudioInterrupted(String reason);
        /** Микрофон остановился сам. */
        void onMicInterrupted(String reason);
    }

    /** The device side runs at 48 kHz: 960 samples per 20 ms frame. */
    private static final int DEVICE_RATE = 48000;
    /**
     * 48000 * 20 / 1000 = 960 samples per frame.
     */
    private static final int DEVICE_SAMPLES = DEVICE_RATE * 20 / 1000;

    private final Listener listener;
    private final AudioManager manager;
    /**
     * Volatile because receive reads it without the object's lock, from whatever thread delivers
     * packets.
     */
    private volatile VoicePcm mixer;
    /**
     * Each worker compares its field with Thread.currentThread(); clearing or replacing the field
     * is what tells it to quit.
     */
    private volatile Thread playback, capture;
    private AudioTrack track;
    private AudioRecord record;
    /**
     * Room given to start; setMicEnabled copies it into the capture thread so captured frames
     * carry it.
     */
    private int room;

    VoiceAudio(Context context, Listener listener) {
        this.listener = listener;
        manager = context.getSystemService(AudioManager.class);
    }

    /** Opens playback of the room's mix on the loudspeaker or the system route. */
    synchronized void start(int room, boolean speaker) {
        // Closes any earlier playback and capture first, so at most one track, one record and one
        // worker of each kind exist.
        stop();
        AudioTrack output;
        try {
            // The buffer is the platform minimum or 960 * 8 = 7680 bytes, whichever is larger;
            // that is four 20 ms frames of 16-bit mono.
            output = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(format(AudioFormat.CHANNEL_OUT_MONO))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(AudioTrack.getMinBufferSize(DEVICE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), DEVICE_SAMPLES * 8))
                .build();
        } catch (RuntimeException refused) {
            throw new IllegalStateException("Android не открыл аудиовыход.", refused);
        }
        // The builder can return a track that failed to initialize without throwing; it is
        // released before the error is raised.
        if (output.getState() != AudioTrack.STATE_INITIALIZED) {
            output.release();
            throw new IllegalStateException("Android не открыл аудиовыход.");
        }
        // Mode and speaker route change only after the track exists, so a failed open leaves them
        // as stop left them.
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setSpeaker(speaker);
        output.play();
        this.room = room;
        track = output;
        // A fresh mixer per start, so packets queued for an earlier room are not carried over.
        VoicePcm mix = new VoicePcm(room);
        mixer = mix;
        Thread player = new Thread(() -> play(output, mix), "Iris playback");
        playback = player;
        player.start();
    }

    /** An incoming 649-byte packet for the mix; ignored while stopped. */
    void receive(byte[] frame) {
        VoicePcm mix = mixer;
        // Packets arriving before start or after stop are dropped.
        if (mix != null) mix.receive(frame);
    }

    synchronized void setMicEnabled(boolean on) {
        // Any running capture is closed first, so enabling twice restarts the microphone instead
        // of opening a second one.
        stopCapture();
        if (!on) return;
        // Without playback there is no room to pack captured frames for.
        if (track == null) throw new IllegalStateException("Сначала войдите в голосовую комнату.");
        AudioRecord input;
        try {
            input = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(format(AudioFormat.CHANNEL_IN_MONO))
                .setBufferSizeInBytes(Math.max(AudioRecord.getMinBufferSize(DEVICE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), DEVICE_SAMPLES * 8))
                .build();
        } catch (RuntimeException refused) {
            throw new IllegalStateException("Android не дал доступ к микрофону.", refused);
        }
        // Recording starts only on an initialized record. Either failure leaves the state short of
        // RECORDING, so the check below covers both and releases the record.
        if (input.getState() == AudioRecord.STATE_INITIALIZED) input.startRecording();
        if (input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            input.release();
            throw new IllegalStateException("Android не дал доступ к микрофону.");
        }
        record = input;
        // Copied so this worker keeps the room of this call.
        int target = room;
        Thread recorder = new Thread(() -> capture(input, target), "Iris microphone");
        capture = recorder;
        recorder.start();
    }

    synchronized void setSpeaker(boolean on) {
        try {
            manager.setSpeakerphoneOn(on);
        } catch (RuntimeException refused) {
            throw new IllegalStateException("Android не переключил вывод звука.", refused);
        }
    }

    /** Ends playback and capture; start may be called again. */
    synchronized void stop() {
        // Capture is torn down first, whether or not playback is running.
        stopCapture();
        Thread player = playback;
        AudioTrack output = track;
        // Fields are cleared before the join, so the worker's loop check turns false and it exits
        // on its next pass.
        playback = null;
        mixer = null;
        track = null;
        // With no track there was no playback, so the audio mode is left unchanged.
        if (output == null) return;
        // Order is stop the device, end the worker, then release, so release waits for the
        // worker's exit for up to one second.
        output.stop();
        finish(player);
        output.release();
        manager.setMode(AudioManager.MODE_NORMAL);
    }

    synchronized void release() {
        stop();
    }

    private void stopCapture() {
        Thread recorder = capture;
        AudioRecord input = record;
        capture = null;
        record = null;
        if (input == null) return;
        input.stop();
        finish(recorder);
        input.release();
    }

    private static void finish(Thread worker) {
        // The interrupt wakes the playback thread from its sleep; join then waits at most one
        // second.
        worker.interrupt();
        try {
            worker.join(1000);
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    private static AudioFormat format(int channels) {
        return new AudioFormat.Builder().setSampleRate(DEVICE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(channels).build();
    }

    /** Every 20 ms one frame of the mix, resampled to 48 kHz, goes to the track. */
    private void play(AudioTrack output, VoicePcm mix) {
        short[] frame = new short[VoicePcm.SAMPLES], device = new short[DEVICE_SAMPLES];
        byte[] bytes = new byte[DEVICE_SAMPLES * 2];
        // Deadline pacing: due advances exactly 20 ms per frame, so time spent mixing and writing
        // comes off the sleep and the rate does not drift.
        long due = System.nanoTime();
        while (playback == Thread.currentThread()) {
            mix.mix(frame);
            VoicePcm.resampleOutput(frame, device);
            // Little-endian 16-bit PCM, low byte first: sample 0x1234 becomes 0x34, 0x12.
            for (int i = 0; i < DEVICE_SAMPLES; i++) {
                bytes[2 * i] = (byte) device[i];
                bytes[2 * i + 1] = (byte) (device[i] >> 8);
            }
            if (output.write(bytes, 0, bytes.length) < 0) {
                // Reported only while this thread is still the current playback, so a write
                // failing during stop stays silent.
                if (playback == Thread.currentThread()) listener.onAudioInterrupted("Звук комнаты прервался.");
                return;
            }
            due += 20_000_000L;
            // Behind schedule, wait is zero or negative and the next frame follows at once. Ahead,
            // with due at 40 ms and now at 38.5 ms, it sleeps 1 ms and 500000 ns.
            long wait = due - System.nanoTime();
            try {
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    /** Reads 20 ms of 48 kHz samples at a time and hands each on as a room packet. */
    private void capture(AudioRecord input, int target) {
        short[] samples = new short[DEVICE_SAMPLES];
        while (capture == Thread.currentThread()) {
            int filled = 0;
            // read may return fewer samples than asked, so it loops until the 960-sample block is
            // full.
            while (filled < samples.length) {
                int read = input.read(samples, filled, samples.length - filled);
                // Checked after every read, so a capture stopped meanwhile exits without
                // delivering a partial block or reporting an error.
                if (capture != Thread.currentThread()) return;
                if (read < 0) {
                    listener.onMicInterrupted("Микрофон отключился.");
                    return;
                }
                filled += read;
            }
            // Runs on the capture thread, not on the thread that enabled the microphone.
            listener.onCaptured(VoicePcm.captureFrame(target, samples));
        }
    }
}
