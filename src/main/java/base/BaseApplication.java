package base;

import android.app.Application;

/**
 * Base of iReapApplication: the Android application object itself.
 */
public class BaseApplication extends Application {
}
