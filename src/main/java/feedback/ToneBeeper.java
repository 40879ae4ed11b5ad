package feedback;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class ToneBeeper extends ToneGenerator {
    public ToneBeeper() {
        // Notification stream at volume 100, the highest ToneGenerator level.
        super(AudioManager.STREAM_NOTIFICATION, 100);
    }

    public void beep() {
        // Stops any tone still playing so that repeated beeps restart.
        stopTone();
        startTone(ToneGenerator.TONE_PROP_BEEP);
    }
}
