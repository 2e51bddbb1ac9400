/*
 * Converts voice-room audio between network packets and 16 kHz PCM frames. receive decodes
 * incoming packets into a queue of up to six frames for each of up to eight senders. mix is called
 * once per playback frame and takes at most one frame from each queue. Both methods are
 * synchronized because they share the speakers map and its queues. captureFrame and resampleOutput
 * are static helpers that convert frame length and do not touch this state.
 */
package ru.valrotra.mobile;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** PCM голосовых комнат: кадр микрофона на отправку и смешивание до восьми говорящих. */
final class VoicePcm {
    static final int RATE = 16000;
    /**
     * 16000 * 20 / 1000 gives 320 samples per 20 ms frame, so PAYLOAD is 640 bytes.
     */
    static final int SAMPLES = RATE * 20 / 1000;
    // Байтов PCM в одном кадре.
    static final int PAYLOAD = SAMPLES * 2;

    private static final int MAX_FRAMES = 6;
    private static final int MAX_SENDERS = 8;

    private final int room;
    private final Map<Long, Speaker> speakers = new HashMap<>();
    /**
     * The sum is kept in int so that overlapping speakers do not wrap; eight senders at 32767 sum
     * to 262136.
     */
    private final int[] sum = new int[SAMPLES];

    VoicePcm(int room) {
        this.room = room;
    }

    synchronized void receive(byte[] packet) {
        // An accepted packet has an 8-byte sender id, then the room byte at index 8, then 640 PCM
        // bytes, which makes 649 bytes in total.
        if (packet == null || packet.length != PAYLOAD + 9 || (packet[8] & 0xff) != room) return;
        long sender = 0;
        // The sender id is read little-endian, so byte 0 is the lowest byte.
        for (int i = 0; i < 8; i++) sender |= (long) (packet[i] & 0xff) << (8 * i);
        Speaker speaker = speakers.get(sender);
        if (speaker == null) {
            if (speakers.size() >= MAX_SENDERS) {
                // Сначала теряем говорящего, который уже замолчал, а не нового.
                boolean dropped = false;
                for (Iterator<Speaker> it = speakers.values().iterator(); it.hasNext();) {
                    if (it.next().frames.isEmpty()) {
                        it.remove();
                        dropped = true;
                        break;
                    }
                }
                if (!dropped && speakers.size() >= MAX_SENDERS) return;
            }
            speaker = new Speaker();
            speakers.put(sender, speaker);
        }
        short[] pcm = new short[SAMPLES];
        for (int i = 0, at = 9; i < SAMPLES; i++, at += 2)
            pcm[i] = (short) ((packet[at] & 0xff) | (packet[at + 1] << 8));
        // The oldest frame is dropped once six are queued, so a sender's queue never holds more
        // than 120 ms of audio.
        if (speaker.frames.size() == MAX_FRAMES) speaker.frames.removeFirst();
        speaker.frames.addLast(pcm);
    }

    /** Смешивает по кадру от каждого говорящего в playback с ограничением до 16 бит. */
    synchronized void mix(short[] playback) {
        Arrays.fill(sum, 0);
        for (Iterator<Speaker> it = speakers.values().iterator(); it.hasNext();) {
            Speaker speaker = it.next();
            if (speaker.frames.isEmpty()) {
                // После трёх пустых кадров говорящий снова копит буфер, после пятидесяти забываем его.
                if (++speaker.idle >= 3) speaker.playing = false;
                if (speaker.idle >= 50) it.remove();
                continue;
            }
            // Перед началом воспроизведения ждём один цикл, если в очереди всего один кадр.
            if (!speaker.playing && speaker.frames.size() == 1) {
                // With a single queued frame, the first call skips the sender and the next call
                // plays the frame, which gives one extra frame of buffer.
                if (speaker.waiting++ == 0) continue;
            }
            speaker.playing = true;
            speaker.idle = 0;
            speaker.waiting = 0;
            short[] frame = speaker.frames.removeFirst();
            for (int i = 0; i < SAMPLES; i++) sum[i] += frame[i];
        }
        for (int i = 0; i < SAMPLES; i++)
            playback[i] = (short) Math.max(-32768, Math.min(32767, sum[i]));
    }

    static byte[] captureFrame(int room, short[] capture) {
        byte[] frame = new byte[PAYLOAD + 1];
        frame[0] = (byte) room;
        for (int i = 0; i < SAMPLES; i++) {
            // Each output sample is the average of one slice of the capture; a 960-sample capture
            // gives slices of 3, so sample 0 is the average of capture[0..2].
            int from = capture.length * i / SAMPLES;
            int to = capture.length * (i + 1) / SAMPLES;
            int value = 0;
            for (int at = from; at < to; at++) value += capture[at];
            value /= to - from;
            frame[1 + i * 2] = (byte) value;
            frame[2 + i * 2] = (byte) (value >> 8);
        }
        return frame;
    }

    /** Линейная интерполяция source на длину target. */
    static void resampleOutput(short[] source, short[] target) {
        for (int i = 0; i < target.length; i++) {
            // Example with a 320-sample source and a 960-sample target: at i = 1, index is 0 and
            // part is 320, so the result lies one third of the way from source[0] to source[1].
            // For the last source sample, next stays on the same index.
            int position = source.length * i;
            int index = position / target.length;
            int part = position % target.length;
            int next = Math.min(index + 1, source.length - 1);
            target[i] = (short) (source[index]
                    + (source[next] - source[index]) * part / target.length);
        }
    }

    /**
     * playing, waiting and idle are counters and flags that only mix reads and writes.
     */
    private static final class Speaker {
        final ArrayDeque<short[]> frames = new ArrayDeque<>();
        boolean playing;
        int waiting;
        int idle;
    }
}
