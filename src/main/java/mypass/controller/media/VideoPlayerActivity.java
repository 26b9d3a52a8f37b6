/*
 * Plays a local video file whose path comes from a parcelable bean in the launching intent, with a
 * media controller and a progress bar that disappears once the video is prepared. The playback
 * position lives in one field: onPause records it, the prepared listener seeks to it, and
 * showViews restarts from it. After any pause, or a restore from saved state, onResume hides the
 * video and calls the login routine unless a login view is already up, and showViews must be
 * called to bring playback back.
 */
package mypass.controller.media;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.io.File;

import mypass.adapters.MediaBean;
import mypass.controller.R;
import mypass.utilities.Utilities;

public class VideoPlayerActivity extends Activity {
    private VideoView myVideoView;
    private int position = 0;
    private ProgressBar progressBar;
    private MediaController mediaControls;
    private boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        if (mediaControls == null) {
            mediaControls = new MediaController(VideoPlayerActivity.this);
        }
        myVideoView = findViewById(R.id.videoView);
        progressBar = findViewById(R.id.progressBar);
        // Set the media controller buttons
        try {
            myVideoView.setMediaController(mediaControls);
            MediaBean bean = getBeanFromIntent();
            Uri video = Uri.fromFile(new File(bean.path));
            myVideoView.setVideoURI(video);
        } catch (Exception e) {
            Log.e(Utilities.TAG, e.getMessage());
        }
        myVideoView.requestFocus();
        // Only a fresh start at position 0 plays on its own; any other position just seeks and
        // waits for showViews or the controls.
        myVideoView.setOnPreparedListener(mp -> {
            progressBar.setVisibility(View.GONE);
            myVideoView.seekTo(position);
            if (position == 0) {
                myVideoView.start();
            }
        });
    }

    /**
     * Expects the bean under key "bean" inside a bundle extra also named "bean"; a missing extra
     * throws here, which onCreate catches.
     */
    private MediaBean getBeanFromIntent() {
        Bundle bundle = getIntent().getBundleExtra("bean");
        return bundle.getParcelable("bean");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This flag is never cleared, so every later resume hides the video again.
        exit = true;
        myVideoView.pause();
        position = myVideoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (exit) {
            hideViews();
            if(!Utilities.viewLoginUp)
                Utilities.login(false, this);
        }
    }

    public void showViews() {
        myVideoView.setVisibility(View.VISIBLE);
        myVideoView.seekTo(position);
        myVideoView.start();
    }

    private void hideViews() {
        myVideoView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Position", myVideoView.getCurrentPosition());
        myVideoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 when the key is absent.
        position = savedInstanceState.getInt("Position");
        myVideoView.seekTo(position);
        // A recreated player comes back from a pause: onResume hides it and asks for login, and
        // showViews starts playback.
        exit = true;
    }
}
