/*
 * Drives the intro slide screen and the picture-in-picture intro video screen under Robolectric,
 * reaching their buttons by position in the view tree instead of by id.
 */
package com.rallalin.ireappro.introduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;

import com.rallalin.ireappro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The intro slides and the intro video screen (the player for the video it is given, and its
 * picture-in-picture button).
 */
@RunWith(RobolectricTestRunner.class)
public class IntroScreensTest {

    @Test
    public void slidesRunToTheEndAndReturnOk() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(intro.getString(R.string.intro_slide_1_title), ((TextView) intro.findViewById(R.id.title)).getText().toString());
        // The content root's first child holds the screen, and its second child is the button bar;
        // in that bar child 1 is the next button and child 2 the done button.
        ViewGroup bar = (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        bar = (ViewGroup) bar.getChildAt(1);
        // Three taps on next move from slide 1 to slide 4, where next is hidden and done finishes
        // the screen with RESULT_OK.
        for (int i = 0; i < 3; i++) bar.getChildAt(1).performClick();
        assertEquals(intro.getString(R.string.intro_slide_4_title), ((TextView) intro.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, bar.getChildAt(1).getVisibility());
        bar.getChildAt(2).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    @Test
    public void thePipButtonShrinksTheVideo() {
        // The activity copies the videoId extra into its videoId field, checked below.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PictureInPictureIntroActivity.class).putExtra("videoId", "intro01");
        PictureInPictureIntroActivity video = Robolectric.buildActivity(PictureInPictureIntroActivity.class, start).setup().get();
        assertEquals("intro01", video.videoId);
        // The player's parent frame holds the picture-in-picture button as its second child.
        ViewGroup frame = (ViewGroup) video.findViewById(R.id.youtube_player_view).getParent();
        frame.getChildAt(1).performClick();
        assertTrue(video.isInPictureInPictureMode());
    }
}
