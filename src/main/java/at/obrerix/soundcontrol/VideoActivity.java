/*
 * Plays the bundled splash video with no sound, then opens MainActivity in a fresh task. Once the
 * player is prepared, it is muted, the intent is built, and info and touch listeners are added.
 * The first rendered frame hides the cover and shows the skip hint 3 seconds later. Completion, an
 * unknown media error, a touch, or a return to this activity all end in switchToNextActivity.
 */
package at.obrerix.soundcontrol;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import at.obrerix.soundcontrol.controls.MutedVideoView;

public class VideoActivity extends SoundControlActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, View.OnTouchListener{

    private Intent mainActivityIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        final MutedVideoView vid = (MutedVideoView)findViewById(R.id.videoView);
        // The video is addressed as an android.resource URI made of the package name and the raw
        // resource id.
        vid.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash));
        vid.setOnPreparedListener(this);
        vid.setOnCompletionListener(this);
        vid.setOnErrorListener(this);
        vid.start();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Both channels are set to volume 0.
        mediaPlayer.setVolume(0, 0);
        setActivityIntent();
        mediaPlayer.setOnInfoListener(this);
        // The touch listener is added only after preparation, so touches before that do not skip.
        findViewById(R.id.videoView).setOnTouchListener(this);
    }

    private void setActivityIntent(){
        // The intent is built only once. switchToNextActivity builds it too, because an error can
        // end the video before onPrepared has run.
        if(mainActivityIntent != null)
            return;

        mainActivityIntent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK starts MainActivity as the only activity in its task,
        // so Back does not lead back to the video.
        mainActivityIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items shows an empty options menu.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        switchToNextActivity();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        SoundControlLog.w("ObrerixMediaError", "Error: " + what);
        // Only an unknown error skips to the main screen. Other codes return false and are left to
        // the view's default handling.
        if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN){
            switchToNextActivity();
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Only the touch's first event skips; its moves and its end would start the main screen
        // again.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ((MutedVideoView)v).stopPlayback();
            switchToNextActivity();
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The cover stays visible until the first video frame is drawn.
        if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
            findViewById(R.id.videoCover).setVisibility(View.GONE);
            showSkipLabelDelayed();
            return true;
        }
        return false;
    }

    protected void onRestart(){
        super.onRestart();
        // Returning to this activity after it was stopped goes on to the main screen instead of
        // replaying the video.
        switchToNextActivity();
    }

    /**
     * Switches to the Main activity
     */
    private void switchToNextActivity(){
        setActivityIntent();
        startActivity(mainActivityIntent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();
    }

    /**
     * Waits 3 seconds and then shows a label indicating that a touch will skip the intro video
     */
    private void showSkipLabelDelayed(){
        // Changes the view, so it has to run on the UI thread.
        final Runnable showSkip = new Runnable(){
            public void run() {
                findViewById(R.id.skipLabel).setVisibility(View.VISIBLE);
            }
        };

        Runnable delayedShow = new Runnable(){
            public void run() {
                try {
                    // The 3000 ms wait runs on its own thread so that the UI thread is not
                    // blocked. If the wait is interrupted, the label is shown at once.
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {

                }
                // Posts the label change back to the UI thread.
                runOnUiThread(showSkip);
            }
        };

        (new Thread(delayedShow)).start();

    }
}
