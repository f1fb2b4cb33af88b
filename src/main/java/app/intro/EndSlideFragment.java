/*
 * Builds the closing intro slide from a SliderPage by copying its title, description, typefaces,
 * image and colors into the argument bundle, and uses the end-slide layout in place of the regular
 * custom one.
 */
package app.intro;

import android.os.Bundle;

import com.github.paolorotolo.appintro.model.SliderPage;
import com.rallalin.ireappro.R;

public class EndSlideFragment extends BaseSlideFragment {

    public static EndSlideFragment newInstance(SliderPage sliderPage) {
        EndSlideFragment slide = new EndSlideFragment();

        Bundle args = new Bundle();


        // The keys match the ones used for the other slides, so both fragments store their
        // arguments in the same form.
        args.putString("title", sliderPage.getTitleString());
        args.putString("title_typeface", sliderPage.getTitleTypeface());
        args.putString("desc", sliderPage.getDescriptionString());
        args.putString("desc_typeface", sliderPage.getDescTypeface());
        args.putInt("drawable", sliderPage.getImageDrawable());
        args.putInt("bg_color", sliderPage.getBgColor());
        args.putInt("title_color", sliderPage.getTitleColor());
        args.putInt("desc_color", sliderPage.getDescColor());
        slide.setArguments(args);
        return slide;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_app_intro_custom_end;
    }

}
