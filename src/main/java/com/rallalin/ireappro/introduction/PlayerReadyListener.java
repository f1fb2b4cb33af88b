package com.rallalin.ireappro.introduction;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;

/**
 * Plays the intro video (the screen's "videoId" extra) from the start once the player is ready.
 */
class PlayerReadyListener extends AbstractYouTubePlayerListener {

    private final PictureInPictureIntroActivity activity;

    PlayerReadyListener(PictureInPictureIntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReady(YouTubePlayer youTubePlayer) {
        if (activity.videoId != null) {
            youTubePlayer.loadVideo(activity.videoId, 0f);
        }
    }
}
