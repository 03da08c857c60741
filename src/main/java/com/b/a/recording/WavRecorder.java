/*
 * Records 16-bit PCM audio into a .wav file and derives effect copies of it, each passed on to
 * Mp3EncodeTask. The shared instance is set up through setters before startRecording3, which
 * creates the file and runs RecordTask. That task writes a 44-byte header, appends audio until the
 * volatile recording flag clears, then patches the header sizes. Progress and errors reach the
 * caller as Handler messages coded in IWavRecorder. The resample, mix, distort and Sonic methods
 * each read the recording past its header into a suffixed .wav with a fresh header, then encode
 * that file to mp3.
 */
package com.b.a.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.vinuxproject.sonic.Sonic;

public class WavRecorder {
    private static final String TAG = WavRecorder.class.getSimpleName();
    private String fileBaseName;
    private Handler handler;
    private File outputFile;
    /**
     * Compared with elapsed wall-clock milliseconds in RecordTask. The default 60*60*24 is 86400,
     * so a recording stops after 86.4 seconds unless setMaxDurationMs changes it.
     */
    private int maxDurationMs = 60 * 60 * 24;
    /**
     * Read at capture time and again by every later header and Sonic call, so it should stay
     * unchanged between recording and processing.
     */
    private int sampleRate = 44100;
    /**
     * Passed as the channel setting to getMinBufferSize and AudioRecord, and written as
     * NumChannels in every header.
     */
    private int channelCount = 1; // start mono
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // start PCM 16bit
    private String outputDir;
    private RecordTask recordTask;
    /**
     * Volatile because startRecording3 and stopRecording3 set it on the caller's thread while
     * RecordTask's loop reads it on the background thread. RecordTask also clears it itself on a
     * read error or when the time limit is reached.
     */
    private volatile boolean recording = false;
    /**
     * processWithSonic returns nothing, so it sets this flag on a failed write and its callers
     * read it right after the call.
     */
    private boolean sonicWriteFailed = false;
	private static WavRecorder instance = null;

	/**
	 * Double-checked creation: the outer test skips the lock once the instance exists, and the
	 * inner test keeps two threads that both passed the outer test from each constructing one.
	 */
	public static WavRecorder getInstance() {
		if (WavRecorder.instance == null) {
			synchronized (WavRecorder.class) {
				if (WavRecorder.instance == null) {
					WavRecorder.instance = new WavRecorder();
				}
			}
		}
		return WavRecorder.instance;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	public void setFileBaseName(String fileBaseName) {
		this.fileBaseName = fileBaseName;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setMaxDurationMs(int maxDurationMs) {
		this.maxDurationMs = maxDurationMs;
	}

	/**
	 * The recording flag is set here just before the background task is started. Any IOException
	 * is rethrown as a RuntimeException, after
	 * FILE_NOT_FOUND is sent for the FileNotFoundException case.
	 */
	public void startRecording3() {
		Log.d(TAG, "startRecording()");
		try {
			File outputDirFile = new File(outputDir);
			// mkdir creates only the last directory level and its result is ignored. If the parent
			// is missing, createNewFile below throws an IOException. An existing file is kept here
			// and truncated later when RecordTask opens its FileOutputStream.
			outputDirFile.mkdir();
			this.outputFile = new File(outputDirFile, fileBaseName + ".wav");
			this.outputFile.createNewFile();
			this.recordTask = new RecordTask();
			// The flag is set before execute so that RecordTask's while loop does not see false
			// and exit at once.
			this.recording = true;
			this.recordTask.execute();
		} catch (IOException e) {
			if (e instanceof FileNotFoundException && this.handler != null) {
				this.handler.sendEmptyMessage(IWavRecorder.FILE_NOT_FOUND);
			}
			throw new RuntimeException("Couldn't create file on SD card", e);
		}
	}

	private void writeHeader(FileOutputStream recordingOutputStream) throws IOException {
		writeWavHeader(recordingOutputStream, sampleRate);
	}

	/**
	 * Every caller passes a freshly opened, empty stream, so the data size is written as 0 and the
	 * RIFF size as 36 until updateWavSizes patches them. Block align and bits per sample are fixed
	 * at 2 and 16.
	 */
	private void writeWavHeader(FileOutputStream out, long Srate) throws IOException {
		// Sizes are taken from what the stream already holds
		long totalAudioLen = out.getChannel().size();
		// Bytes per second at 16 bits per sample: 16 times the rate over 8 bits per byte, so 44100
		// gives 88200.
		long byteRate = 16L * Srate / 8L;
		long totalDataLen = 36L + totalAudioLen;

		// Multi-byte integers are written in little endian format as required
		// by the spec
		byte[] header = new byte[]{
				'R', 'I', 'F', 'F', // Current offset = 0
				(byte) (totalDataLen & 0xff), (byte) ((totalDataLen >> 8) & 0xff),
				(byte) ((totalDataLen >> 16) & 0xff), (byte) ((totalDataLen >> 24) & 0xff), // Size of RIFF chunk
				'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', // Subchunk1ID, offset =
															// 8
				16, 0, 0, 0, // Subchunk1Size, indicates PCM
				1, 0, // AudioFormat, 1 indicates PCM, offset = 20
				(byte) channelCount, 0, // NumChannels
				(byte) (Srate & 0xff), (byte) ((Srate >> 8) & 0xff),
				(byte) ((Srate >> 16) & 0xff), (byte) ((Srate >> 24) & 0xff), // SampleRate
				(byte) (byteRate & 0xff), (byte) ((byteRate >> 8) & 0xff),
				(byte) ((byteRate >> 16) & 0xff), (byte) ((byteRate >> 24) & 0xff), // ByteRate
			2, 0, // BlockAlign, offset = 32
			16, 0, // BitsPerSample is 16 bits for PCM, offset = 34
			// Data subchunk
			'd', 'a', 't', 'a', // offset = 36, Subchunk2ID are just raw ASCII
								// to read
			(byte) (totalAudioLen & 0xff),
			(byte) ((totalAudioLen >> 8) & 0xff),
			(byte) ((totalAudioLen >> 16) & 0xff), // Subchunk2Size, offset =
														// 40
			(byte) ((totalAudioLen >> 24) & 0xff)};

		out.write(header, 0, 44);
	}

	/**
	 * Rewrites the RIFF size at offset 4 and the data size at offset 40 with positional channel
	 * writes, which leave the stream position at the end. For example, a file of 88244 bytes gives
	 * dataLen 88200, so 88236 goes at offset 4 and 88200 at offset 40. It needs the 44-byte header
	 * from writeWavHeader and an open stream.
	 */
	private void updateWavSizes(FileOutputStream out) throws IOException {
		long dataLen = out.getChannel().size() - 44;
		ByteBuffer field = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		field.putInt(0, (int) (dataLen + 36));
		out.getChannel().write(field, 4);
		// The first write advanced the buffer position to its limit. clear resets it to 0, so the
		// second write again sends all four bytes.
		field.clear();
		field.putInt(0, (int) dataLen);
		out.getChannel().write(field, 40);
	}

	/**
	 * Null-tolerant close for finally blocks, where the stream may still be null if opening the
	 * file failed.
	 */
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing more can be done
			}
		}
	}

	/**
	 * Only clears the flag. RecordTask notices at its next loop test after the current read
	 * returns, then stops the recorder, patches the header and sends RECORDING_STOPPED.
	 */
	public void stopRecording3() {
		Log.d(TAG, "stopRecording()");
		this.recording = false;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Requires startRecording3 to have run so that outputFile is set. The mp3 is written beside
	 * the .wav as the base name plus .mp3.
	 */
	public void convertToMp3() {
		encodeMp3File(this.outputFile.getAbsolutePath(), this.outputFile.getParentFile().getAbsolutePath() + "/" + this.fileBaseName + ".mp3");
	}

	/**
	 * Encoding runs on a background task, and its result is mapped to Handler messages. -5 (encode
	 * IOException) becomes MP3_IO_EXCEPTION, while -3 and -4, both setup failures, become
	 * MP3_FILE_NOT_FOUND.
	 */
	public void encodeMp3File(String inputFilename, String outputFilename) {
		new Mp3EncodeTask(new Mp3EncodeTask.EncodeListener() {
			@Override
			public void onError(final int errorCode) {
				if (handler != null) {
					if (errorCode == -5) {
						handler.sendEmptyMessage(IWavRecorder.MP3_IO_EXCEPTION);
					} else {
						handler.sendEmptyMessage(IWavRecorder.MP3_FILE_NOT_FOUND);
					}
				}
			}

			@Override
			public void onSuccess() {
				if (handler != null) {
					handler.sendEmptyMessage(IWavRecorder.MP3_ENCODE_FINISH);
				}
			}

		}).execute(inputFilename, outputFilename);
	}

	/**
	 * Runs capture on an AsyncTask background thread and reports only through Handler messages.
	 */
	private class RecordTask extends AsyncTask<Void, Integer, Void> {
		protected Void doInBackground(Void... ignore) {
			try {
				FileOutputStream recordingOutputStream = new FileOutputStream(
						outputFile);
				int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
						channelCount, audioFormat);
				// A negative size means the rate, channel and format combination cannot be used.
				// The device error is then sent and no AudioRecord is created.
				if (bufferSize < 0) {
					if (handler != null) {
						handler.sendEmptyMessage(IWavRecorder.INPUT_DEVICE_ERROR);
					}
					recordingOutputStream.close();
				} else {
					AudioRecord audioRecord = new AudioRecord(
							AudioSource.VOICE_RECOGNITION,
							sampleRate,
							channelCount,
							audioFormat,
							bufferSize);
					byte[] buffer = new byte[bufferSize];
					float amplitudeEmaDb;
					try {
					// The header goes first with zero sizes, since the file is empty here.
					// updateWavSizes fixes them after the loop.
					writeHeader(recordingOutputStream);
					audioRecord.startRecording();
					if (handler != null) {
						handler.sendEmptyMessage(IWavRecorder.RECORDING_STARTED);
					}

					// measure executing time
					long startMs = System.currentTimeMillis();
					int elapsedMs = 0;
					while (recording) {
						int bufferRead = audioRecord.read(buffer, 0, bufferSize);
						// A negative read is an AudioRecord error code. The loop ends, and the
						// stop path below still runs, so the file keeps the audio gathered so far.
						if (bufferRead < 0) {
							if (handler != null) {
								handler.sendEmptyMessage(IWavRecorder.INPUT_DEVICE_ERROR);
							}
							recording = false;
							break;
						}
						recordingOutputStream.write(buffer, 0, bufferRead);
						// The level is the sum of squared byte values over the whole buffer,
						// divided by the bytes read, then ln, minus 7, times 10. For example, a
						// mean square of 5000 gives ln 8.52, then 1.52, then 15.2, sent as 15. A
						// silent buffer gives ln 0, negative infinity, which the int cast turns
						// into Integer.MIN_VALUE.
						float amplitudeRms = 0;
						for (byte a : buffer) {
							amplitudeRms += a * a;
						}
						amplitudeRms /= bufferRead;
						amplitudeRms = (float) Math.log(amplitudeRms);
						amplitudeRms -= 7f;
						amplitudeRms *= 10;

						amplitudeEmaDb = amplitudeRms;

						elapsedMs = (int) (System.currentTimeMillis() - startMs);
						int dbSPL = (int) amplitudeEmaDb;
						if (handler != null) {
							// Each read sends one SOUND_LEVEL_NOTIFY with the level in arg1 and
							// the elapsed milliseconds boxed as an Integer in obj.
							Message stopMessage = new Message();
							stopMessage.what = IWavRecorder.SOUND_LEVEL_NOTIFY;
							stopMessage.arg1 = dbSPL;
							stopMessage.obj = elapsedMs;
							handler.sendMessage(stopMessage);
						}
						// The limit is checked after the chunk is written, so the last chunk is
						// kept and the file can run past the limit by up to one read.
						if (maxDurationMs <= elapsedMs) {
							if (handler != null) {
								handler.sendEmptyMessage(IWavRecorder.RECORDING_TIME_IS_OVER);
							}
							recording = false;
						}
					}
					// The recorder is stopped and the sizes patched before close, because
					// updateWavSizes writes through the still-open channel.
					audioRecord.stop();
					audioRecord.release();
					updateWavSizes(recordingOutputStream);
					recordingOutputStream.close();
					elapsedMs = (int) (System.currentTimeMillis() - startMs);
					// notify recording stop and pass the recording duration
					if (handler != null) {
						Message stopMessage = new Message();
						stopMessage.what = IWavRecorder.RECORDING_STOPPED;
						stopMessage.obj = elapsedMs;
						handler.sendMessage(stopMessage);
					}
					} finally {
						// Frees the recorder and the stream if an exception escapes. On the normal
						// path, release and close run here a second time.
						audioRecord.release();
						recordingOutputStream.close();
					}
				}
			} catch (FileNotFoundException e) {
				if (handler != null) {
					handler.sendEmptyMessage(IWavRecorder.FILE_NOT_FOUND);
				}
			} catch (IOException e) {
				if (handler != null) {
					handler.sendEmptyMessage(IWavRecorder.IO_EXCEPTION);
				}
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Copies every byte in chunks of the minimum buffer size, then flushes, tries to sync to disk,
	 * and closes both streams, so callers must not reuse them. It returns true only if the copy,
	 * flush and both closes complete, and any IOException gives false.
	 */
	public boolean copyAudio(InputStream inputSream, FileOutputStream outputStream) {
		boolean success = false;
		try {
			try {
				int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelCount, audioFormat);

				byte[] buffer = new byte[bufferSize];
				int read;
				while ((read = inputSream.read(buffer)) >= 0) {
					outputStream.write(buffer, 0, read);
				}
			} finally {
				outputStream.flush();
				try {
					outputStream.getFD().sync();
				} catch (IOException e) {
					// syncing to disk is best effort
				}
				outputStream.close();
				inputSream.close();
			}
			success = true;
		} catch (IOException e) {
			// reported through the return value
		}
		return success;
	}

	/**
	 * Adds half of each 16-bit sample of the second stream into the first, chunk by chunk. When
	 * the second stream ends, reset is called and that chunk of the first passes through unmixed.
	 * Whether reset rewinds depends on the stream, and an IOException from it makes the method
	 * return false. Only the first input and the output are closed here, so the caller still owns
	 * the second stream.
	 */
	public boolean mixAudio(InputStream firstInputSream, FileOutputStream outputStream, InputStream secondInputStream) {
		boolean success = false;
		try {
			try {
				int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelCount, audioFormat);

				byte[] ibuffer = new byte[bufferSize];
				byte[] sbuffer = new byte[bufferSize];
				int read;
				while ((read = firstInputSream.read(ibuffer)) >= 0 ){
					int second = secondInputStream.read(sbuffer);
					if(second < 0) {
						secondInputStream.reset();
					}else {
						for(int c = 0; c + 1 < ibuffer.length; c += 2) {
							// The sum is taken per 16-bit little-endian sample, with integer halving
							// of the second sample, and is kept within the 16-bit range.
							int mixed = (short) ((ibuffer[c] & 0xff) | (ibuffer[c + 1] << 8))
									+ ((short) ((sbuffer[c] & 0xff) | (sbuffer[c + 1] << 8))) / 2;
							// For example, a first sample of 30000 and a second of 10000 give
							// 30000 + 5000 = 35000, clamped to 32767.
							mixed = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
							// Stored back little-endian, low byte first. The byte casts drop the
							// higher bits.
							ibuffer[c] = (byte) mixed;
							ibuffer[c + 1] = (byte) (mixed >> 8);
						}
					}
					outputStream.write(ibuffer, 0, read);
				}
			} finally {
				outputStream.flush();
				try {
					outputStream.getFD().sync();
				} catch (IOException e) {
					// syncing to disk is best effort
				}
				outputStream.close();
				firstInputSream.close();
			}
			success = true;
		} catch (IOException e) {
			// reported through the return value
		}
		return success;
	}

	/**
	 * Each byte is treated on its own, not as half of a 16-bit sample. Bytes with magnitude above
	 * 5 are multiplied by 1000 and truncated to a byte, others are kept, and every result is
	 * clamped to -80..80. For example, 6 times 1000 is 6000, whose low byte is 112, clamped to 80,
	 * while 3 stays 3. Stream closing and the return value follow copyAudio.
	 */
	public boolean distortAudio(InputStream firstInputSream, FileOutputStream outputStream) {
		boolean success = false;
		try {
			try {
				int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelCount, audioFormat);

				byte[] ibuffer = new byte[bufferSize];
				byte[] sbuffer = new byte[bufferSize];
				int read, max = 5;
				while ((read = firstInputSream.read(ibuffer)) >= 0 ){
						for(int c = 0; c < ibuffer.length; c++) {
							if(Math.abs(ibuffer[c]) > max) {
								sbuffer[c] = (byte) (ibuffer[c] * 1000);
							}else {
								sbuffer[c] = ibuffer[c];
							}
							if(sbuffer[c] > 80) {
								sbuffer[c] = 80;
							}else if(sbuffer[c] < -80) {
								sbuffer[c] = -80;
							}
						}
					outputStream.write(sbuffer, 0, read);
				}
			} finally {
				outputStream.flush();
				try {
					outputStream.getFD().sync();
				} catch (IOException e) {
					// syncing to disk is best effort
				}
				outputStream.close();
				firstInputSream.close();
			}
			success = true;
		} catch (IOException e) {
			// reported through the return value
		}
		return success;
	}

	// Copies the recording under a header with a scaled sample rate and converts it to mp3.
	public void resampleToFile(final float factor, final boolean up, String suff) {
		InputStream in = null;
		FileOutputStream out;
		try {
			in = new FileInputStream(outputFile);
			//Skip wav header since all of the rest assume there's no header.
			in.read(new byte[44]);
			File nOutFile = new File(outputFile.getParentFile().getAbsolutePath(), fileBaseName + suff + ".wav");
			nOutFile.createNewFile();
			out = new FileOutputStream(nOutFile);
			if(up) {
				// Only the header's rate changes while the samples are copied unchanged. With a
				// rate of 44100 and factor 2, up writes 88200 and otherwise 22050. The byte rate
				// in the header follows the same value.
				writeWavHeader(out, ((long) (sampleRate * factor)));
			}else {
				writeWavHeader(out, ((long) (sampleRate / factor)));
			}
			// copyAudio closes both out and in itself, and closeQuietly in the finally block
			// closes in again. On failure the mp3 step is skipped.
			if (!copyAudio(in, out)) {
				if (handler != null) {
					handler.sendEmptyMessage(IWavRecorder.IO_EXCEPTION);
				}
				return;
			}
			// The mp3 goes beside the recording, named with the same suffix as the new .wav.
			// MP3_ENCODE_FINISH or an MP3 error arrives later from Mp3EncodeTask.
			encodeMp3File(nOutFile.getAbsolutePath(), this.outputFile.getParentFile().getAbsolutePath() + "/" + this.fileBaseName + suff + ".mp3");
		} catch (FileNotFoundException e) {
			e.printStackTrace(); }
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Follows the same flow as resampleToFile, but keeps the recorded rate through writeHeader and
	 * mixes mixInputStream into the samples. mixInputStream is left open for the caller.
	 */
	public void mixWithStream(InputStream mixInputStream, String suff) {
		InputStream in = null;
		FileOutputStream out;
		try {
			in = new FileInputStream(outputFile);
			//Skip wav header since all of the rest assume there's no header.
			in.read(new byte[44]);
			File nOutFile = new File(outputFile.getParentFile().getAbsolutePath(), fileBaseName + suff + ".wav");
			nOutFile.createNewFile();
			out = new FileOutputStream(nOutFile);
			writeHeader(out);
			if (!mixAudio(in, out, mixInputStream)) {
				if (handler != null) {
					handler.sendEmptyMessage(IWavRecorder.IO_EXCEPTION);
				}
				return;
			}
			encodeMp3File(nOutFile.getAbsolutePath(), this.outputFile.getParentFile().getAbsolutePath() + "/" + this.fileBaseName + suff + ".mp3");
		} catch (FileNotFoundException e) {
			e.printStackTrace(); }
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Follows the same flow as resampleToFile at the recorded rate, with distortAudio doing the
	 * byte changes.
	 */
	public void distortRecording(String suff) {
		InputStream in = null;
		FileOutputStream out;
		try {
			in = new FileInputStream(outputFile);
			//Skip wav header since all of the rest assume there's no header.
			in.read(new byte[44]);
			File nOutFile = new File(outputFile.getParentFile().getAbsolutePath(), fileBaseName + suff + ".wav");
			nOutFile.createNewFile();
			out = new FileOutputStream(nOutFile);
			writeHeader(out);
			if (!distortAudio(in, out)) {
				if (handler != null) {
					handler.sendEmptyMessage(IWavRecorder.IO_EXCEPTION);
				}
				return;
			}
			encodeMp3File(nOutFile.getAbsolutePath(), this.outputFile.getParentFile().getAbsolutePath() + "/" + this.fileBaseName + suff + ".mp3");
		} catch (FileNotFoundException e) {
			e.printStackTrace(); }
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Runs a Sonic pass with 1, 2 and 1 as speed, pitch and rate. processWithSonic does not close
	 * out, so closeQuietly closes it here.
	 */
	public void applySpeedUp(String suffix) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(outputFile);
			//Skip wav header since all of the rest assume there's no header.
			in.read(new byte[44]);
			File nOutFile = new File(outputFile.getParentFile().getAbsolutePath(), fileBaseName + suffix + ".wav");
			nOutFile.createNewFile();
			out = new FileOutputStream(nOutFile);
			writeHeader(out);
			processWithSonic(in, out, 1.f, 2.f, 1.f);
			// processWithSonic reports write failures only through this field, which is why it is
			// read right after the call.
			if (sonicWriteFailed) {
				if (handler != null) {
					handler.sendEmptyMessage(IWavRecorder.IO_EXCEPTION);
				}
				return;
			}
			encodeMp3File(nOutFile.getAbsolutePath(), this.outputFile.getParentFile().getAbsolutePath() + "/" + this.fileBaseName + suffix + ".mp3");
		} catch (FileNotFoundException e) {
			e.printStackTrace(); }
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * General form of applySpeedUp: the caller's speed, pitch and rate are passed to
	 * processWithSonic in that order.
	 */
	public void applySonicEffect(String suffix, float speed, float pitch, float rate) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(outputFile);
			//Skip wav header since all of the rest assume there's no header.
			in.read(new byte[44]);
			File nOutFile = new File(outputFile.getParentFile().getAbsolutePath(), fileBaseName + suffix + ".wav");
			nOutFile.createNewFile();
			out = new FileOutputStream(nOutFile);
			writeHeader(out);
			processWithSonic(in, out, speed, pitch, rate);
			if (sonicWriteFailed) {
				if (handler != null) {
					handler.sendEmptyMessage(IWavRecorder.IO_EXCEPTION);
				}
				return;
			}
			encodeMp3File(nOutFile.getAbsolutePath(), this.outputFile.getParentFile().getAbsolutePath() + "/" + this.fileBaseName + suffix + ".mp3");
		} catch (FileNotFoundException e) {
			e.printStackTrace(); }
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Streams the input through a Sonic instance built for sampleRate and one channel, in reads of
	 * up to 4096 bytes. After each read, any output that is ready is copied out and written. A
	 * read of zero or less makes one final pass that calls sonic.b() with no arguments instead of
	 * passing data. Read errors end the loop with only a stack trace. With in null, nothing is
	 * written.
	 */
	public void processWithSonic(InputStream in, OutputStream out, float speed, float pitch, float rate) {
		Sonic sonic = new Sonic(sampleRate, 1);
		// Reset first so that a failure left from an earlier call is not reported for this one.
		sonicWriteFailed = false;
		final int BUFFER_SIZE = 4096;
		byte inBuffer[] = new byte[BUFFER_SIZE];
		byte outBuffer[] = new byte[BUFFER_SIZE / 2];

		if (in != null) {
			sonic.b(speed);
			sonic.a(pitch);
			sonic.c(rate);

			int sizeRead = 0, outputSize = 0;
			boolean done = false;

			while (!done) {
				try {
					sizeRead = in.read(inBuffer, 0, inBuffer.length);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				if (sizeRead > 0) {
					sonic.a(inBuffer, sizeRead);
				} else {
					sonic.b();
				}

				// One read of the processed output per input chunk
				outputSize = sonic.c();
				if (outputSize > 0) {
					// Grown to twice the pending size when too small. For example, 3000 pending
					// bytes against a 2048-byte buffer allocate 6000 bytes.
					if (outBuffer.length < outputSize) {
						outBuffer = new byte[outputSize * 2];
					}
					sonic.b(outBuffer, outputSize);
					try {
						out.write(outBuffer, 0, outputSize);
					} catch (IOException e) {
						// A failed write ends processing and is recorded for the caller.
						e.printStackTrace();
						sonicWriteFailed = true;
						break;
					}
				}

				// The end test comes after the write, so output from the final pass is still
				// written.
				if (sizeRead <= 0) {
					done = true;
				}
			}
		}
	}
	
	/**
	 * Handler message codes: values below 100 report progress, and 100 and above report failures.
	 */
	public interface IWavRecorder {
		int RECORDING_STOPPED = 1;
		int SOUND_LEVEL_NOTIFY = 2;
		int RECORDING_STARTED = 0;
		int MP3_ENCODE_FINISH = 3;
		int RECORDING_TIME_IS_OVER = 4;

		int INPUT_DEVICE_ERROR = 100;
		int FILE_NOT_FOUND = 101;
		int IO_EXCEPTION = 102;

		int MP3_FILE_NOT_FOUND = 104;
		int MP3_IO_EXCEPTION = 105;
	}
	
}
