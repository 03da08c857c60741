/*
 * Encodes the audio at a given file path through the recorder under the constructor's effect name,
 * leaving durations unchanged.
 */
package co.zalravel.voice.effect;

import co.zalravel.voice.VoiceRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileEffect extends EffectBase {

	private String name = "down";
	private String filePath;

	public FileEffect(String name, String path){
		this.name = name;
		this.filePath = path;
	}

	@Override
	public void apply(VoiceRecorder recorder) {

		File input = new File(filePath);

		try {
			FileInputStream fis = new FileInputStream(input);
			recorder.encodeStream(getName(), fis);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int scaleDuration(int ms) {
		return ms;
	}
}
