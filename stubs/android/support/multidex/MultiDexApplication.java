// Stand-in for the support library's MultiDexApplication (Google's repository only, not on Maven Central).
// Multidex does not matter on the JVM, so it is a plain Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
