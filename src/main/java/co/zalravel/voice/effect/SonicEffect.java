/*
 * Passes a configurable name, speed, pitch and rate to the recorder, and scales duration by speed
 * times rate without regard to pitch.
 */
package co.zalravel.voice.effect;

import co.zalravel.voice.VoiceRecorder;

public class SonicEffect extends EffectBase {

	private String name = "sonic";
	private float speed, pitch, rate;

	public SonicEffect(String name, float speed, float pitch, float rate){
		this.name = name;
		this.speed = speed;
		this.pitch = pitch;
		this.rate = rate;
	}

	@Override
	public void apply(VoiceRecorder recorder) {

		recorder.setPosition(getName(), speed, pitch, rate);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int scaleDuration(int ms) {
		// Computed in float, then truncated: 1000 ms at speed 1.5 and rate 1.0 gives 1500.
		return (int)(ms * speed * rate);
	}

}
