// Stand-in for the native MP3 encoder wrapper com.audio.encoder.Mp3Encoder (not served by any registry): a
// thin adapter that hands the WAV file's PCM to jump3r (de.sciss:jump3r:1.0.5 on Maven Central, a pure-Java
// port of LAME) and writes the MP3 frames it returns. jump3r describes its input with
// javax.sound.sampled.AudioFormat, which a JVM (and so Robolectric) has and Android does not.
package com.audio.encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class Mp3Encoder {

    /** Bitrates (kbit/s) by the bitrate index of an MPEG-1 layer III frame header; index 0 is free format. */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private static final int WAV_HEADER_SIZE = 44;

    private final File inputFile;
    private final File outputFile;
    private InputStream in;
    private OutputStream out;
    private int sampleRate;
    private int channels;
    private int bitrateKbps = LameEncoder.BITRATE_AUTO;

    public Mp3Encoder(File inputFile, File outputFile) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
    }

    /**
     * Opens both files and reads the channel count and sample rate from the 44-byte WAV header. The
     * header's size fields are not used: the PCM runs to the end of the file.
     */
    public void initialize() throws FileNotFoundException, IOException {
        in = new FileInputStream(inputFile);
        byte[] header = new byte[WAV_HEADER_SIZE];
        int read = 0;
        while (read < header.length) {
            int n = in.read(header, read, header.length - read);
            if (n < 0) {
                throw new IOException("WAV header too short: " + inputFile);
            }
            read += n;
        }
        channels = (header[22] & 0xff) | (header[23] & 0xff) << 8;
        sampleRate = (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16
                | (header[27] & 0xff) << 24;
        out = new FileOutputStream(outputFile);
    }

    /** Takes a bitrate index of the MPEG-1 layer III table (1 to 14); a larger value is taken as kbit/s. */
    public void setBitrate(int bitrate) {
        bitrateKbps = bitrate < BITRATES.length ? BITRATES[bitrate] : bitrate;
    }

    public void encode() throws IOException {
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
        int channelMode = channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO;
        LameEncoder encoder = new LameEncoder(format, bitrateKbps, channelMode, LameEncoder.QUALITY_MIDDLE, false);
        try {
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            int frameSize = 2 * channels;
            int held = 0;
            int n;
            while ((n = in.read(pcm, held, pcm.length - held)) > 0) {
                held += n;
                int whole = held - held % frameSize;
                if (whole > 0) {
                    int written = encoder.encodeBuffer(pcm, 0, whole, mp3);
                    out.write(mp3, 0, written);
                    System.arraycopy(pcm, whole, pcm, 0, held - whole);
                    held -= whole;
                }
            }
            int written = encoder.encodeFinish(mp3);
            out.write(mp3, 0, written);
        } finally {
            encoder.close();
        }
    }

    public void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
