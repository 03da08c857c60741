/*
 * Gives named effects a shared output folder under BridgeVoice/SEND in the app files directory and
 * tags file names with the effect name.
 */
package co.zalravel.voice.effect;

import co.zalravel.app.BridgeApplication;

public abstract class EffectBase implements Effect {
	
	public abstract String getName();

	@Override
	public String resolvePath(String name) {
		
		String filesDir = BridgeApplication.getInstance().getFilesDir().getAbsolutePath();
		String voicesDir = filesDir + "/BridgeVoice/SEND";
        return voicesDir + "/" + name;
	}
	
	@Override
	public String getTaggedName(String name) {
		
		// replaceAll takes a regex and tags every ".mp3", so "a.mp3" with name chill becomes
		// "achill.mp3".
		return name.replaceAll("\\.mp3", getName() + ".mp3");
	}
}
