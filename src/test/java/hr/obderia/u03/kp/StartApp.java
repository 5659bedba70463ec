/*
 * Launches the app through its launch intent and prints the visible view tree of the first screen,
 * one line per view, indented two more spaces per level and showing the view's id name, its text
 * or its loaded URL.
 */
package hr.obderia.u03.kp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, not a test: launches the manifest's launcher activity as Android would and prints
 * what the screen shows. Run it with the README's start command.
 */
public class StartApp extends AppHarness {

    @Test
    public void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ", fragment "
                + loginFragment(activity).getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * A view that is not visible is skipped along with all of its children. A WebView prints its
     * last loaded URL and a TextView with text prints that text, and neither is descended into;
     * only other ViewGroups recurse, and views without text, such as empty TextViews, print
     * nothing.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id have a non-positive id, so they get no suffix and
        // getResourceEntryName is only asked for real ids.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof WebView) {
            System.out.println(indent + "WebView" + id + " showing " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + id + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            System.out.println(indent + view.getClass().getSimpleName() + id);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
