/*
 * Applies the chill effect by feeding the bundled toy_mono raw resource to the recorder's encoder
 * under the name chill, leaving durations unchanged.
 */
package co.zalravel.voice.effect;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.voice.VoiceRecorder;

import java.io.InputStream;

public class ChillEffect extends EffectBase {

	@Override
	public void apply(VoiceRecorder recorder) {

		InputStream is = BridgeApplication.getInstance().getResources().openRawResource(R.raw.toy_mono);
		recorder.encodeStream(getName(), is);
	}

	@Override
	public String getName() {
		return "chill";
	}

	@Override
	public int scaleDuration(int ms) {
		return ms;
	}

}
