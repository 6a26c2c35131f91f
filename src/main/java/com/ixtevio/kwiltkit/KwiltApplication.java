/*
 * Declares an Application subclass that adds no behavior of its own.
 */
package com.ixtevio.kwiltkit;

import android.app.Application;

public class KwiltApplication extends Application {
}
