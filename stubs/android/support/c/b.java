/*
 * Stand-in for the app's obfuscated support-library Application base class.
 */
package android.support.c;

import android.app.Application;

public class b extends Application {
}
