/*
 * Leaves the recording untouched: apply only releases the recorder, file names get no tag and
 * durations stay the same. It implements Effect directly, yet resolves to the same SEND folder as
 * EffectBase.
 */
package co.zalravel.voice.effect;

import co.zalravel.app.BridgeApplication;
import co.zalravel.voice.VoiceRecorder;

public class PlainEffect implements Effect {

	@Override
	public void apply(VoiceRecorder recorder) {
		recorder.release();
	}

	@Override
	public String resolvePath(String name) {
		
		String filesDir = BridgeApplication.getInstance().getFilesDir().getAbsolutePath();
		String voicesDir = filesDir + "/BridgeVoice/SEND";
        return voicesDir + "/" + name;
	}

	@Override
	public String getTaggedName(String name) {
		return name;
	}

	@Override
	public int scaleDuration(int ms) {
		return ms;
	}

}
