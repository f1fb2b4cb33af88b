package base;

import android.app.Application;

/**
 * Base of iReapApplication: the Android application object itself.
 */
public class BaseApplication extends Application {

    /** Set while the article form runs as a step of the onboarding tutorial. */
    private boolean tutorialMode;

    public boolean isTutorialMode() {
        return tutorialMode;
    }

    public void setTutorialMode(boolean tutorialMode) {
        this.tutorialMode = tutorialMode;
    }
}
