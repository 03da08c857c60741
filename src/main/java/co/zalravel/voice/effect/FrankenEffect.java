/*
 * Applies franken through setMeta with factor 1.5 and flag false; durations stretch by 1.5, so
 * 2000 ms becomes 3000 ms.
 */
package co.zalravel.voice.effect;

import co.zalravel.voice.VoiceRecorder;

public class FrankenEffect extends EffectBase {

	@Override
	public void apply(VoiceRecorder recorder) {

		recorder.setMeta(1.5f, false, getName());
	}

	@Override
	public String getName() {
		return "franken";
	}

	@Override
	public int scaleDuration(int ms) {
		return (int)(ms * 1.5);
	}

}
