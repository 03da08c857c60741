/*
 * Contract each voice effect meets for applying itself, naming and locating output, and scaling
 * duration.
 */
package co.zalravel.voice.effect;

import co.zalravel.voice.VoiceRecorder;

public interface Effect {

	void apply(VoiceRecorder recorder);
	String getTaggedName(String name);
	String resolvePath(String name);
	
	int scaleDuration(int ms);
}
