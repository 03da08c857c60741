// Stand-in for the Sonic speech speed/pitch library's org.vinuxproject.sonic.Sonic (no Java build of it is
// served by Maven Central), keeping the short member names the app's callers use: b(float) speed,
// a(float) pitch, c(float) rate, a(byte[], int) put 16-bit little-endian samples, b() flush, c() bytes
// ready, b(byte[], int) take them. Written here from the callers, it really changes the samples: speed
// changes the tempo only, pitch the pitch only, rate both (like playing faster). The tempo is changed by
// WSOLA (overlap-add of Hann-windowed 20 ms segments, each taken where it best matches the previous one)
// and the pitch then by linear-interpolation resampling, so n input frames give about
// n / (speed * rate) output frames.
package org.vinuxproject.sonic;

public class Sonic {

    private final int numChannels;
    private float speed = 1f;
    private float pitch = 1f;
    private float rate = 1f;

    private int pendingByte = -1;
    private final Stretcher stretcher;
    private final Resampler resampler;

    private byte[] output = new byte[4096];
    private int outputStart;
    private int outputEnd;

    public Sonic(int sampleRate, int numChannels) {
        this.numChannels = numChannels;
        this.stretcher = new Stretcher(sampleRate, numChannels);
        this.resampler = new Resampler(numChannels);
    }

    /** Sets the speed: the tempo factor, pitch unchanged. */
    public void b(float speed) {
        this.speed = speed;
    }

    /** Sets the pitch factor, tempo unchanged. */
    public void a(float pitch) {
        this.pitch = pitch;
    }

    /** Sets the rate: changes tempo and pitch together. */
    public void c(float rate) {
        this.rate = rate;
    }

    /** Puts numBytes bytes of 16-bit little-endian samples (channels interleaved). */
    public void a(byte[] bytes, int numBytes) {
        int sampleCount = (numBytes + (pendingByte >= 0 ? 1 : 0)) / 2;
        float[] samples = new float[sampleCount];
        int count = 0;
        int i = 0;
        if (pendingByte >= 0 && numBytes > 0) {
            samples[count++] = (short) ((pendingByte & 0xff) | (bytes[0] << 8));
            pendingByte = -1;
            i = 1;
        }
        for (; i + 1 < numBytes; i += 2) {
            samples[count++] = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
        }
        if (i < numBytes) {
            pendingByte = bytes[i] & 0xff;
        }
        int frames = count / numChannels;
        stretcher.put(samples, frames, speed / pitch, false);
    }

    /** Ends the input: the samples still held are processed and made ready. */
    public void b() {
        stretcher.put(new float[0], 0, speed / pitch, true);
    }

    /** The number of output bytes ready. */
    public int c() {
        return outputEnd - outputStart;
    }

    /** Moves up to maxBytes ready output bytes into bytes; returns how many were moved. */
    public int b(byte[] bytes, int maxBytes) {
        int count = Math.min(maxBytes, outputEnd - outputStart);
        System.arraycopy(output, outputStart, bytes, 0, count);
        outputStart += count;
        return count;
    }

    private void resampled(float[] frames, int offset, int frameCount) {
        int byteCount = frameCount * numChannels * 2;
        if (outputEnd + byteCount > output.length) {
            int held = outputEnd - outputStart;
            byte[] grown = output.length - held >= byteCount ? output : new byte[(held + byteCount) * 2];
            System.arraycopy(output, outputStart, grown, 0, held);
            output = grown;
            outputStart = 0;
            outputEnd = held;
        }
        int end = (offset + frameCount) * numChannels;
        for (int i = offset * numChannels; i < end; i++) {
            int sample = Math.round(frames[i]);
            if (sample > Short.MAX_VALUE) {
                sample = Short.MAX_VALUE;
            } else if (sample < Short.MIN_VALUE) {
                sample = Short.MIN_VALUE;
            }
            output[outputEnd++] = (byte) sample;
            output[outputEnd++] = (byte) (sample >> 8);
        }
    }

    /** Growable store of interleaved frames, addressed by absolute frame index. */
    private static final class FrameBuffer {

        private final int channels;
        private float[] data = new float[8192];
        private long start;
        private int count;

        FrameBuffer(int channels) {
            this.channels = channels;
        }

        long end() {
            return start + count;
        }

        void append(float[] frames, int offset, int frameCount) {
            ensure(frameCount);
            System.arraycopy(frames, offset * channels, data, count * channels, frameCount * channels);
            count += frameCount;
        }

        void appendSilence(int frameCount) {
            ensure(frameCount);
            java.util.Arrays.fill(data, count * channels, (count + frameCount) * channels, 0f);
            count += frameCount;
        }

        /** Sample of a channel at an absolute frame index; 0 outside what is held. */
        float get(long frame, int channel) {
            if (frame < start || frame >= start + count) {
                return 0f;
            }
            return data[(int) (frame - start) * channels + channel];
        }

        /** Drops the frames before the absolute index. */
        void discardBefore(long frame) {
            int drop = (int) Math.min(count, frame - start);
            if (drop <= 0) {
                return;
            }
            System.arraycopy(data, drop * channels, data, 0, (count - drop) * channels);
            count -= drop;
            start += drop;
        }

        private void ensure(int moreFrames) {
            if ((count + moreFrames) * channels > data.length) {
                float[] grown = new float[Math.max(data.length * 2, (count + moreFrames) * channels)];
                System.arraycopy(data, 0, grown, 0, count * channels);
                data = grown;
            }
        }
    }

    /** Changes the tempo by WSOLA and hands its output to the resampler. */
    private final class Stretcher {

        private final int channels;
        private final int window;
        private final int hop;
        private final int tolerance;
        private final float[] hann;
        private final FrameBuffer input;
        private final float[] overlap;
        private final float[] emitted;

        private boolean started;
        private boolean passThrough;
        private double nominalPosition;
        private long previousPosition = -1;
        private long inputFrames;
        private long outputFrames;

        Stretcher(int sampleRate, int channels) {
            this.channels = channels;
            this.window = Math.max(16, (sampleRate / 50) & ~1);
            this.hop = window / 2;
            this.tolerance = hop;
            this.hann = new float[window];
            for (int n = 0; n < window; n++) {
                hann[n] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * n / window));
            }
            this.input = new FrameBuffer(channels);
            this.overlap = new float[window * channels];
            this.emitted = new float[hop * channels];
        }

        void put(float[] frames, int frameCount, float tempo, boolean end) {
            if (!started) {
                started = true;
                passThrough = Math.abs(tempo - 1f) < 1e-4f;
            }
            inputFrames += frameCount;
            if (passThrough) {
                resampler.put(frames, frameCount, pitch * rate, end);
                return;
            }
            input.append(frames, 0, frameCount);
            while (input.end() >= neededEnd()) {
                synthesizeFrame(tempo, Long.MAX_VALUE);
            }
            if (end) {
                long expected = Math.round(inputFrames / (double) tempo);
                while (outputFrames < expected) {
                    long missing = neededEnd() - input.end();
                    if (missing > 0) {
                        input.appendSilence((int) missing);
                    }
                    synthesizeFrame(tempo, expected);
                }
            }
            resampler.put(new float[0], 0, pitch * rate, end);
        }

        /** Input needed (absolute end frame) before the next segment can be chosen. */
        private long neededEnd() {
            long center = Math.round(nominalPosition);
            long end = center + (previousPosition < 0 ? 0 : tolerance) + window;
            if (previousPosition >= 0) {
                end = Math.max(end, previousPosition + hop + window);
            }
            return end;
        }

        private void synthesizeFrame(float tempo, long outputLimit) {
            long position = previousPosition < 0 ? Math.round(nominalPosition) : bestPosition();
            for (int n = 0; n < window; n++) {
                float weight = previousPosition < 0 && n < hop ? 1f : hann[n];
                for (int ch = 0; ch < channels; ch++) {
                    overlap[n * channels + ch] += weight * input.get(position + n, ch);
                }
            }
            System.arraycopy(overlap, 0, emitted, 0, hop * channels);
            System.arraycopy(overlap, hop * channels, overlap, 0, (window - hop) * channels);
            java.util.Arrays.fill(overlap, (window - hop) * channels, window * channels, 0f);
            int count = (int) Math.min(hop, outputLimit - outputFrames);
            outputFrames += count;
            resampler.put(emitted, count, pitch * rate, false);

            previousPosition = position;
            nominalPosition += hop * (double) tempo;
            input.discardBefore(Math.min(Math.round(nominalPosition) - tolerance, previousPosition + hop));
        }

        /**
         * The start, within the tolerance of the nominal position, of the segment most like the natural
         * continuation of the previous segment: a coarse search on every other offset over every fourth
         * frame, then a fine one around the best.
         */
        private long bestPosition() {
            long center = Math.round(nominalPosition);
            long low = Math.max(input.start, Math.max(0, center - tolerance));
            long high = center + tolerance;
            long target = previousPosition + hop;
            long best = Math.max(low, Math.min(high, center));
            double bestScore = Double.NEGATIVE_INFINITY;
            for (long p = low; p <= high; p += 2) {
                double score = similarity(p, target, 4);
                if (score > bestScore) {
                    bestScore = score;
                    best = p;
                }
            }
            long coarse = best;
            for (long p = Math.max(low, coarse - 2); p <= Math.min(high, coarse + 2); p++) {
                double score = similarity(p, target, 1);
                if (p == coarse || score > bestScore) {
                    bestScore = score;
                    best = p;
                }
            }
            return best;
        }

        /** Normalised cross-correlation of the channel-summed segments starting at a and b. */
        private double similarity(long a, long b, int step) {
            double cross = 0;
            double energy = 1e-9;
            for (int n = 0; n < window; n += step) {
                float x = 0;
                float y = 0;
                for (int ch = 0; ch < channels; ch++) {
                    x += input.get(a + n, ch);
                    y += input.get(b + n, ch);
                }
                cross += x * y;
                energy += x * x;
            }
            return cross / Math.sqrt(energy);
        }
    }

    /** Changes the pitch (and with it the length) by linear-interpolation resampling. */
    private final class Resampler {

        private final int channels;
        private final FrameBuffer input;
        private final float[] frame;
        private boolean started;
        private boolean passThrough;
        private double position;
        private long inputFrames;
        private long outputFrames;

        Resampler(int channels) {
            this.channels = channels;
            this.input = new FrameBuffer(channels);
            this.frame = new float[channels];
        }

        void put(float[] frames, int frameCount, float ratio, boolean end) {
            if (!started && frameCount > 0) {
                started = true;
                passThrough = Math.abs(ratio - 1f) < 1e-4f;
            }
            inputFrames += frameCount;
            if (passThrough) {
                resampled(frames, 0, frameCount);
                return;
            }
            input.append(frames, 0, frameCount);
            while ((long) Math.floor(position) + 1 < input.end()) {
                emit(ratio);
            }
            if (end) {
                long expected = Math.round(inputFrames / (double) ratio);
                while (outputFrames < expected) {
                    emit(ratio);
                }
            }
            input.discardBefore((long) Math.floor(position));
        }

        private void emit(float ratio) {
            long index = (long) Math.floor(position);
            float fraction = (float) (position - index);
            for (int ch = 0; ch < channels; ch++) {
                float s0 = input.get(index, ch);
                float s1 = input.get(index + 1, ch);
                frame[ch] = s0 + (s1 - s0) * fraction;
            }
            resampled(frame, 0, 1);
            outputFrames++;
            position += ratio;
        }
    }
}
