package app.intro;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

/**
 * The slide of a plain intro page, in the app's slide layout.
 */
public class SlideStyler {

    public static Fragment style(SliderPage sliderPage) {
        return CustomSlideFragment.newInstance(sliderPage);
    }
}
