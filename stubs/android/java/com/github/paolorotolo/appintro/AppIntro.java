package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppIntro slide-show activity (AppIntro 4.1.0, the last version served, needs
 * the old support library and lacks model.SliderPage; see README). One slide shows at a time above
 * a bar with Skip, Next and Done; Next moves on (onSlideChanged), Skip and Done call the
 * subclass's onSkipPressed/onDonePressed with the current slide. Only the members this app calls;
 * the styling setters set the bar's colours and texts.
 */
public abstract class AppIntro extends FragmentActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private LinearLayout bar;
    private Button skipButton, nextButton, doneButton;
    private FrameLayout container;
    private boolean skipShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        bar = new LinearLayout(this);
        skipButton = button("Skip");
        nextButton = button(">");
        doneButton = button("Done");
        root.addView(bar);
        setContentView(root);
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        nextButton.setOnClickListener(v -> show(current + 1));
        doneButton.setOnClickListener(v -> onDonePressed(currentSlide()));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (current < 0 && !slides.isEmpty()) show(0);
    }

    private Button button(String text) {
        Button button = new Button(this);
        button.setText(text);
        bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    private Fragment currentSlide() {
        return current >= 0 && current < slides.size() ? slides.get(current) : null;
    }

    private void show(int index) {
        if (index >= slides.size()) return;
        Fragment old = currentSlide();
        current = index;
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slides.get(index)).commitNow();
        boolean last = index == slides.size() - 1;
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
        skipButton.setVisibility(skipShown && !last ? View.VISIBLE : View.INVISIBLE);
        onSlideChanged(old, slides.get(index));
    }

    public void addSlide(Fragment fragment) { slides.add(fragment); }

    public void onSkipPressed(Fragment currentFragment) { }

    public void onDonePressed(Fragment currentFragment) { }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) { }

    public void showSkipButton(boolean show) { skipShown = show; }

    public void setSkipText(String text) { skipButton.setText(text); }

    public void setDoneText(String text) { doneButton.setText(text); }

    public void setColorSkipButton(int color) { skipButton.setTextColor(color); }

    public void setColorDoneText(int color) { doneButton.setTextColor(color); }

    public void setNextArrowColor(int color) { nextButton.setTextColor(color); }

    public void setBarColor(int color) { bar.setBackgroundColor(color); }

    /** The stand-in draws no page indicator and no separator line. */
    public void setIndicatorColor(int selected, int unselected) { }

    public void setSeparatorColor(int color) { }

    /** The stand-in has one (plain) page transition and shows no back button. */
    public void setFlowAnimation() { }

    public void setBackButtonVisibilityWithDone(boolean visible) { }

    public void showStatusBar(boolean show) { }
}
