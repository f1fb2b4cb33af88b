package com.rallalin.ireappro.introduction;

import android.os.Build;
import android.view.View;

/**
 * The picture-in-picture button on the player: shrinks the intro video into a floating window
 * (API 24 and up) and keeps playing; leaving that way is no "close" of the video.
 */
class PipButtonClickListener implements View.OnClickListener {

    private final PictureInPictureIntroActivity activity;

    PipButtonClickListener(PictureInPictureIntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activity.skipCloseEvent = true;
            activity.enterPictureInPictureMode();
        }
    }
}
