// Stand-in for the Nokia handset's sound API (com.nokia.mid.sound), which no registry serves.
// It checks tone data the way the handset reads it (a Smart Messaging ringing tone) and keeps
// its playing state; there is no speaker here, so it sounds nothing.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    /** Bits of each instruction after its 3-bit id: note, scale, style, tempo, volume. */
    private static final int[] INSTRUCTION_BITS = {9, 2, 2, 5, 4};

    private final byte[] data;
    private boolean playing;
    private int bit;

    public Sound(byte[] data, int type) {
        if (data == null || data.length == 0 || type != FORMAT_TONE) {
            throw new IllegalArgumentException("no tone data");
        }
        this.data = data;
        checkTone();
    }

    /** No speaker here: the gain changes nothing that is heard. */
    public void setGain(int gain) {
    }

    /**
     * Only sets the flag and ignores loops, whereas the Nokia handset plays the tone that many
     * times.
     */
    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    /** Walks the ringing-tone bit stream; anything off its layout is refused. */
    private void checkTone() {
        expect(8, 2);
        expect(8, 0x4A);
        expect(7, 0x1D);
        expect(3, 1);
        bits(8 * bits(4));
        int patterns = bits(8);
        for (int p = 0; p < patterns; p++) {
            expect(3, 0);
            bits(2 + 4);
            int count = bits(8);
            for (int i = 0; i < count; i++) {
                int id = bits(3);
                if (id < 1 || id > 5) {
                    throw new IllegalArgumentException("bad instruction " + id);
                }
                bits(INSTRUCTION_BITS[id - 1]);
            }
        }
        bit = (bit + 7) / 8 * 8;
        expect(8, 0);
        if (bit != data.length * 8) {
            throw new IllegalArgumentException("data after the end byte");
        }
    }

    private void expect(int count, int value) {
        if (bits(count) != value) {
            throw new IllegalArgumentException("not a ringing tone at bit " + bit);
        }
    }

    private int bits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit++) {
            if (bit / 8 >= data.length) {
                throw new IllegalArgumentException("tone data ends early");
            }
            value = (value << 1) | ((data[bit / 8] >> (7 - bit % 8)) & 1);
        }
        return value;
    }
}
