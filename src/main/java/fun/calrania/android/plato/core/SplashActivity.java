/*
 * Splash screen that locks its orientation to the display's longer axis, hides the system bars
 * and, after one second, opens MainActivity and finishes. The stopped flag, toggled by onStart and
 * onStop, decides whether the delayed launch opens the main screen or just closes the splash.
 */
package fun.calrania.android.plato.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

public class SplashActivity extends Activity {

    /**
     * Set in onStop and cleared in onStart, so the delayed launch does not open the main screen
     * while the user is away.
     */
    private boolean stopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launched again while the task is already running: just close.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                == Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
            finish();
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so a 2400x1080 display locks to landscape here,
        // and a tie resolves to portrait.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        if (metrics.widthPixels > metrics.heightPixels) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The Handler is bound to the main thread's looper, so launchMain runs there once 1000 ms
        // have passed.
        Handler handler = new Handler();
        handler.postDelayed(this::launchMain, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Left empty so that back cannot dismiss the splash before the launch fires.
     */
    @Override
    public void onBackPressed() {

    }

    private void launchMain() {
        if (stopped) {
            finish();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Zero animations make the switch appear instant, and finish keeps the splash out of the
        // back stack.
        overridePendingTransition(0, 0);
        finish();
    }
}
