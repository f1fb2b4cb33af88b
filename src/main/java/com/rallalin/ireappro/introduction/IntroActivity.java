/*
 * Builds a four-page onboarding intro on the AppIntro library. onCreate fills each SliderPage from
 * string, drawable and color resources, wraps it in a fragment and adds it, then styles the bottom
 * bar and its buttons. Done, skip and back all set RESULT_OK and finish, so the launching activity
 * cannot tell them apart by result code.
 */
package com.rallalin.ireappro.introduction;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.rallalin.ireappro.R;

import app.intro.CustomSlideFragment;
import app.intro.EndSlideFragment;
import app.intro.SlideStyler;

public class IntroActivity extends AppIntro {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The base activity is created before any slide is added or styled below.
        super.onCreate(savedInstanceState);

        SliderPage sliderPage1 = new SliderPage();
        sliderPage1.setTitle(getResources().getString(R.string.intro_slide_1_title));
        sliderPage1.setTitleColor(Color.parseColor("#004EEE"));
        sliderPage1.setDescription(getResources().getString(R.string.intro_slide_1_desc));
        sliderPage1.setDescColor(Color.parseColor("#004EEE"));
        sliderPage1.setImageDrawable(R.drawable.intro_slide_1);
        sliderPage1.setBgColor(getResources().getColor(R.color.white));

        // The order of the addSlide calls is the order of the pages. The first page goes through
        // CustomSlideFragment, the middle two through SlideStyler.style and the last through
        // EndSlideFragment.
        addSlide(CustomSlideFragment.newInstance(sliderPage1));

        SliderPage sliderPage2 = new SliderPage();
        sliderPage2.setTitle(getResources().getString(R.string.intro_slide_2_title));
        sliderPage2.setTitleColor(Color.parseColor("#004EEE"));
        sliderPage2.setDescription(getResources().getString(R.string.intro_slide_2_desc));
        sliderPage2.setDescColor(Color.parseColor("#004EEE"));
        sliderPage2.setImageDrawable(R.drawable.intro_slide_2);
        sliderPage2.setBgColor(getResources().getColor(R.color.white));

        addSlide(SlideStyler.style(sliderPage2));

        SliderPage sliderPage3 = new SliderPage();
        sliderPage3.setTitle(getResources().getString(R.string.intro_slide_3_title));
        sliderPage3.setTitleColor(Color.parseColor("#004EEE"));
        sliderPage3.setDescription(getResources().getString(R.string.intro_slide_3_desc));
        sliderPage3.setDescColor(Color.parseColor("#004EEE"));
        sliderPage3.setImageDrawable(R.drawable.intro_slide_3);
        sliderPage3.setBgColor(getResources().getColor(R.color.white));

        addSlide(SlideStyler.style(sliderPage3));

        // The last page sets no description or description color, only a title, an image and a
        // background.
        SliderPage sliderPage4 = new SliderPage();
        sliderPage4.setTitle(getResources().getString(R.string.intro_slide_4_title));
        sliderPage4.setTitleColor(Color.parseColor("#004EEE"));
        sliderPage4.setImageDrawable(R.drawable.intro_slide_4);
        sliderPage4.setBgColor(getResources().getColor(R.color.white));

        addSlide(EndSlideFragment.newInstance(sliderPage4));

        // The status bar is hidden and pages change with the flow animation.
        showStatusBar(false);
        setFlowAnimation();

        setBarColor(Color.parseColor("#FFFFFF"));
        setIndicatorColor(Color.parseColor("#FAAD26"), Color.parseColor("#A1A1A1"));
        setSeparatorColor(Color.parseColor("#FFFFFF"));

        setColorSkipButton(Color.parseColor("#FAAD26"));
        setNextArrowColor(Color.parseColor("#FAAD26"));
        setColorDoneText(Color.parseColor("#FFFFFF"));
        setDoneText(getResources().getString(R.string.intro_mulai));
        setColorDoneText(Color.parseColor("#FAAD26"));
        // The back button is hidden, including on the last page, where done is shown.
        setBackButtonVisibilityWithDone(false);
        showSkipButton(true);

        setSkipText(getResources().getString(R.string.intro_skip));

    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous slide. It ends the whole intro with the same result
        // as done and skip.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // The base handler runs first, then the result is set and the activity closes.
        super.onDonePressed(currentFragment);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Unlike onDonePressed, this does not call the base handler before finishing.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // Only delegates to the base class and adds no per-slide behaviour.
        super.onSlideChanged(oldFragment, newFragment);

    }

}
