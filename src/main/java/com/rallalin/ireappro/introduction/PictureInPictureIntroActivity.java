/*
 * Plays a YouTube video whose ID may come in the launching intent's "videoId" extra, and tries to
 * switch into picture-in-picture as soon as the screen is created. onCreate reads the extra and
 * then builds the player, which ties the player view to the activity lifecycle, adds a
 * picture-in-picture button beside it and requests the mode. The stopped flag, kept by onStart and
 * onStop, decides whether leaving picture-in-picture restores the normal layout or releases the
 * player and closes the screen. Each stop is logged to Firebase Analytics unless skipCloseEvent is
 * set.
 */
package com.rallalin.ireappro.introduction;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.rallalin.ireappro.R;

/**
 * Shows a PictureInPicture video in a {@link androidx.appcompat.app.AppCompatActivity}
 */
public class PictureInPictureIntroActivity extends androidx.appcompat.app.AppCompatActivity {

    private YouTubePlayerView playerView;
    private boolean stopped;
    private ImageView pipButton;
    private void initPlayer() {
        playerView = findViewById(R.id.youtube_player_view);
        // Registering the view as a lifecycle observer lets it follow the activity's lifecycle
        // events.
        getLifecycle().addObserver(playerView);
        // This must run before any picture-in-picture callback, because it assigns pipButton,
        // which onPictureInPictureModeChanged uses.
        setupPictureInPicture(playerView);
        playerView.addYouTubePlayerListener(new PlayerReadyListener(this));
    }
    String videoId;

    FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_in_picture_intro);
        analytics = FirebaseAnalytics.getInstance(this);

        Bundle extras = getIntent().getExtras();
        // Without extras or without the key, videoId stays null.
        if(extras!=null){
            if(extras.containsKey("videoId")){
                videoId = extras.getString("videoId");
            }
        }
        initPlayer();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // In picture-in-picture the player fills the small window and the button is hidden.
        if(isInPictureInPictureMode) {
            playerView.matchParent();
            pipButton.setVisibility(View.GONE);
        } else {
            // stopped is set in onStop and cleared in onStart, so leaving picture-in-picture while
            // the activity is stopped releases the player and closes the screen instead of restoring
            // the controls.
            if(stopped) {
                playerView.release();
                finish();
            } else {
                playerView.wrapContent();
                pipButton.setVisibility(View.VISIBLE);
            }
        }
    }

    boolean skipCloseEvent;
    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        // A failure while logging is printed and does not interrupt stopping.
        if(!skipCloseEvent) {
            try {
                analytics.logEvent("close_video_intro", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupPictureInPicture(YouTubePlayerView playerView) {
        ImageView imageViewPip = new ImageView(this);
        imageViewPip.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_picture_in_picture_24dp));
        imageViewPip.setOnClickListener(new PipButtonClickListener(this));

        pipButton = imageViewPip;
        ((ViewGroup) playerView.getParent()).addView(imageViewPip);

        // On N or later the mode is entered only if the device declares the picture-in-picture
        // feature, and nothing is shown otherwise; below N a dialog explains the requirement
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
                enterPictureInPictureMode();
            }
        } else {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Can't enter picture in picture mode")
                    .setMessage("In order to enter picture in picture mode you need a SDK version >= N.")
                    .show();
        }
    }
}
