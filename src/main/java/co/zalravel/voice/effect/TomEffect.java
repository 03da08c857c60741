/*
 * Applies tom through setMeta with factor 1.5 and flag true; durations shrink to three quarters,
 * so 2000 ms becomes 1500 ms.
 */
package co.zalravel.voice.effect;

import co.zalravel.voice.VoiceRecorder;

public class TomEffect extends EffectBase {
	
	@Override
	public void apply(VoiceRecorder recorder) {
		
		recorder.setMeta(1.5f, true, getName());
	}

	@Override
	public String getName() {
		return "tom";
	}

	@Override
	public int scaleDuration(int ms) {
		return (int)(ms * 0.75);
	}

}
