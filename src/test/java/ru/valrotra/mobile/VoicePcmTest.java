/*
 * Unit-tests VoicePcm's mixing, capture and output resampling with hand-built frames. A received
 * packet is 649 bytes: an 8-byte little-endian sender, a room byte, and 320 little-endian 16-bit
 * samples. All samples are set to one value, so the last mixed sample shows the sum.
 */
package ru.valrotra.mobile;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class VoicePcmTest {
    private static byte[] packet(long sender, int room, int sample) {
        byte[] udp = new byte[649];
        for (int i = 0; i < 8; i++) udp[i] = (byte) (sender >> (8 * i));
        udp[8] = (byte) room;
        for (int at = 9; at < udp.length; at += 2) {
            udp[at] = (byte) sample;
            udp[at + 1] = (byte) (sample >> 8);
        }
        return udp;
    }

    /**
     * Mixes one output frame and returns its last sample. Every sample in a packet is the same, so
     * this equals the summed value.
     */
    private static int mix(VoicePcm pcm) {
        short[] out = new short[VoicePcm.SAMPLES];
        pcm.mix(out);
        return out[VoicePcm.SAMPLES - 1];
    }

    @Test public void eightSpeakersAtMostAndTheIdleOneGoesFirst() {
        VoicePcm pcm = new VoicePcm(1);
        // Eight senders with one frame of value 1 each fill every slot. Sender 9 gets none, and
        // sender 10 is in room 0, not the mixer's room 1.
        for (long sender = 1; sender <= 8; sender++) pcm.receive(packet(sender, 1, 1));
        pcm.receive(packet(9, 1, 100));
        pcm.receive(packet(10, 0, 1000));
        assertEquals("one frame waits a cycle", 0, mix(pcm));
        // 8 comes from the eight slot holders. A result including 100 or 1000 would mean the ninth
        // speaker or the other room leaked in.
        assertEquals(8, mix(pcm));
        pcm.receive(packet(9, 1, 100));
        pcm.receive(packet(9, 1, 100));
        // With the eight slots drained to idle, sender 9's two frames play at once, and only its
        // 100 is heard.
        assertEquals(100, mix(pcm));
    }

    @Test public void sixFramesPerSpeakerAndClamping() {
        VoicePcm pcm = new VoicePcm(0);
        for (int value = 1; value <= 8; value++) pcm.receive(packet(7, 0, value));
        // Eight frames from one sender keep only the last six, so values 1 and 2 are gone.
        for (int value = 3; value <= 8; value++) assertEquals(value, mix(pcm));
        assertEquals(0, mix(pcm));
        // Two senders each queue 30000 and then -30000. The sums of 60000 and -60000 clamp to the
        // 16-bit limits.
        for (int i = 0; i < 2; i++) for (long sender = 1; sender <= 2; sender++) pcm.receive(packet(sender, 0, 30000 - 60000 * i));
        assertEquals(32767, mix(pcm));
        assertEquals(-32768, mix(pcm));
    }

    @Test public void captureAveragesAndOutputInterpolates() {
        short[] capture = new short[960];
        for (int i = 0; i < capture.length; i += 3) {
            capture[i] = 1;
            capture[i + 1] = 2;
            capture[i + 2] = 6;
        }
        byte[] frame = VoicePcm.captureFrame(1, capture);
        // The 960 captured samples average in threes to 320 samples, plus the room byte: 1 + 640
        // bytes. Each average is (1 + 2 + 6) / 3 = 3.
        assertEquals(641, frame.length);
        assertEquals(1, frame[0]);
        assertEquals(3, frame[1] | frame[2] << 8);
        Arrays.fill(capture, (short) -300);
        frame = VoicePcm.captureFrame(0, capture);
        // The low byte is masked and the high byte sign-extends, so a negative sample survives as
        // -300.
        assertEquals(-300, (short) (frame[639] & 0xff | frame[640] << 8));

        short[] source = new short[320], target = new short[960];
        for (int i = 0; i < source.length; i++) source[i] = (short) (i * 30);
        VoicePcm.resampleOutput(source, target);
        assertEquals(0, target[0]);
        assertEquals(10, target[1]);
        assertEquals(20, target[2]);
        assertEquals(30, target[3]);
        // Each source step becomes three linearly spaced output samples: 0, 10, 20, then 30. The
        // last source sample has nothing after it, so 9570 repeats.
        assertEquals("the last sample repeats", 319 * 30, target[959]);
    }
}
