package at.obrerix.soundcontrol.controls;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A video view that plays without sound: it takes no audio focus, so other audio goes on playing.
 * The volume itself is set to 0 by the activity once the player is prepared.
 */
public class MutedVideoView extends VideoView {

	public MutedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
		}
	}
}
