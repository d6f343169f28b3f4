/*
 * Application base class that adds nothing to Application; MainApplication extends it.
 */
package com.daltedor.apper.common;

import android.app.Application;

public class BaseApplication extends Application{

}
