/*
 * Wraps the recorder returned by WavRecorder.getInstance(): the constructor sets its output
 * directory, file base name and sample rate, and every other method forwards to one call on it.
 */
package co.zalravel.voice;

import android.os.Handler;

import com.b.a.recording.WavRecorder;

import java.io.InputStream;
import java.security.InvalidParameterException;

public class VoiceRecorder
{
	private WavRecorder encoder;
	
	public VoiceRecorder(String outputPath, String fmt, int sr)
	{
		// A sample rate of zero or below is rejected before the recorder is touched, e.g. sr = 0
		// throws InvalidParameterException.
		if (sr <= 0) {
			throw new InvalidParameterException("Invalid sample rate specified.");
		}
		
		encoder = WavRecorder.getInstance();
		encoder.setOutputDir(outputPath);
		encoder.setFileBaseName(fmt);
		encoder.setSampleRate(sr);
	}
	
	public void start()
	{
		// Skipped while the recorder already reports recording; stop forwards unconditionally.
		if(!encoder.isRecording()) {
			encoder.startRecording3();
		}
	}

	public void stop()
	{
		encoder.stopRecording3();
	}

	public boolean isRecording()
	{
		return encoder.isRecording();
	}
	
	public void setBitrate(int bitrate)
	{
		// Forwards the value to setMaxDurationMs.
		encoder.setMaxDurationMs(bitrate);
	}

	public void release()
	{
		encoder.convertToMp3();
	}

	public void setMeta(float pitch, boolean speedup, String outputPath)
	{
		encoder.resampleToFile(pitch, speedup, outputPath);
	}

	public void encodeStream(String filename, InputStream source)
	{
		encoder.mixWithStream(source, filename);
	}

	public void setInputPath(String filename)
	{
		encoder.distortRecording(filename);
	}

	public void setOutputPath(String filename)
	{
		encoder.applySpeedUp(filename);
	}

	public void setPosition(String filePath, float pitch, float rate, float startPercent)
	{	encoder.applySonicEffect(filePath, pitch, rate, startPercent);

	}
	public void setHandler(Handler handler)
	{
		encoder.setHandler(handler);
	}
}
