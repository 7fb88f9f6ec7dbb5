/*
 * Drives the app from its launcher intent and follows it screen by screen until it stops starting
 * activities. Each pass calls AppHost.waitFor with a condition that always holds, so it runs one
 * round of the main looper and the started services rather than waiting. The pass then sleeps a
 * second and runs a second round before taking the next started activity. Each activity is built
 * through its full setup, and its visible text, hints and list items are printed by a recursive
 * walk of its window's view tree.
 */
package info.mivetro.taxi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (not a test): starts the stand-in server, launches MainActivity with the
 * launcher intent, follows each activity that the app starts and prints each screen that opens.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.setUp();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        while (true) {
            AppHost.waitFor(() -> true);
            // The real one-second pause gives work done off the main thread time to post its
            // results, and the second round delivers them.
            Thread.sleep(1000);
            AppHost.waitFor(() -> true);
            Intent next = AppHost.nextStarted();
            // A pass that starts no activity ends the run, including when the current screen is
            // waiting for input.
            if (next == null) {
                break;
            }
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("== " + type.getSimpleName() + ": " + screen.getTitle());
            print(screen.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + view.getClass().getSimpleName() + " item: " + list.getAdapter().getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent is passed on unchanged, so the output stays flat at every depth.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
