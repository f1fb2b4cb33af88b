package com.rallalin.ireappro.introduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.rallalin.ireappro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The intro video screen: the player for the video it is given, and its picture-in-picture button.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroVideoTest {

    @Test
    public void thePipButtonShrinksTheVideo() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PictureInPictureIntroActivity.class).putExtra("videoId", "intro01");
        PictureInPictureIntroActivity video = Robolectric.buildActivity(PictureInPictureIntroActivity.class, start).setup().get();
        assertEquals("intro01", video.videoId);
        ViewGroup frame = (ViewGroup) video.findViewById(R.id.youtube_player_view).getParent();
        frame.getChildAt(1).performClick();
        assertTrue(video.isInPictureInPictureMode());
    }
}
