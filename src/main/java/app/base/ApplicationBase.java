package app.base;

import android.app.Application;

/**
 * The Application type BaseApp builds on; the platform's lifecycle callbacks are all it needs.
 */
public class ApplicationBase extends Application {
}
