/*
 * Converts one file to mp3 on an AsyncTask background thread and reports the outcome to an
 * EncodeListener on the UI thread. doInBackground takes the input path and then the output path,
 * runs the encoder's initialize, setBitrate and encode steps, and stores a result code in a field.
 * onPostExecute reads that field and calls onSuccess for 0 or onError with the negative code.
 */
package com.b.a.recording;

import android.os.AsyncTask;

import com.audio.encoder.Mp3Encoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Mp3EncodeTask extends AsyncTask<String, String, Void> {

    private Mp3Encoder encoder;
    private File inputFile;
    private File outputFile;
    private int bitrate = 3;

    /**
     * 0 means success. -3 marks a FileNotFoundException and -4 an IOException during setup, and -5
     * an IOException while encoding. It is written on the background thread and read later in
     * onPostExecute.
     */
    private int resultCode = 0;
    private EncodeListener listener;

    public Mp3EncodeTask(EncodeListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... args) {
        // args[0] is the input path and args[1] the output path, so execute must be given both, in
        // that order.
        inputFile = new File(args[0]);
        outputFile = new File(args[1]);

        encoder = new Mp3Encoder(inputFile, outputFile);
        
        try {
			encoder.initialize();
			encoder.setBitrate(bitrate);
		} catch (FileNotFoundException e) {
			resultCode = -3;
		} catch (IOException e) {
			resultCode = -4;
		}

        // Encoding is skipped once setup has stored a negative code, but close still runs
        // afterwards in both cases.
        if(resultCode == 0) {
        	try {
				encoder.encode();
			} catch (IOException e) {
				resultCode = -5;
			}
        }
        encoder.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    	notifyResult(result);
    }

    protected void notifyResult(Void result) {
        switch (resultCode) {
            case -5:
            	if(listener != null) {
            		listener.onError(-5);
            	}
                break;
            case -4:
            	if(listener != null) {
            		listener.onError(-4);
            	}
                break;
            case -3:
            	if(listener != null) {
            		listener.onError(-3);
            	}
                break;
            case 0:
            	listener.onSuccess();
                break;
        }
    }

    public static interface EncodeListener {
    	public void onSuccess();
    	public void onError(final int errorCode);
    }
}
