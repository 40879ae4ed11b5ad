/*
 * Tone generator fixed to the notification stream at maximum volume; beep stops any current tone,
 * then starts a short beep.
 */
package feedback;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class ToneBeeper extends ToneGenerator {
    public ToneBeeper() {
        super(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    }

    public void beep() {
        stopTone();
        startTone(ToneGenerator.TONE_PROP_BEEP);
    }
}
