/*
 * The screens deque is the back stack, with the current activity on top. A tap whose started
 * intent names a component pauses and stops the top and pushes a new controller. Back destroys the
 * top and restarts the screen below it, and any other tap reprints the current screen. Each print
 * calls Host.settle first, so rows and toasts from background loads are already posted.
 */
package com.lorbenex.newset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric, as the host, launches the manifest's launcher activity against the news
 * server stand-in, prints each screen, and applies the taps of -Dtaps (see README). Plain
 * "mvn test" does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Counts the toasts already printed. print shows the latest toast only when the total has
     * grown past this number.
     */
    int toasts;

    @Test
    public void run() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // A tap is back, a row number such as 2, or a menu item's id resource name such as
        // action_update. For example, -Dtaps=1,back taps row 1 and then closes the screen it
        // opened.
        for (String tap : System.getProperty("taps", "").split(",")) {
            // Empty entries are skipped, including the single one an unset property yields. Once
            // back has closed the last screen, the remaining taps do nothing.
            if (tap.isEmpty() || screens.isEmpty()) continue;
            System.out.println("\n> tap " + tap);
            Activity activity = screens.peek().get();
            if (tap.equals("back")) {
                screens.pop().pause().stop().destroy();
                if (screens.isEmpty()) {
                    System.out.println("(the app is closed)");
                    continue;
                }
                screens.peek().restart().resume();
            } else if (tap.matches("\\d+")) {
                int row = Integer.parseInt(tap);
                ListView list = find(activity.findViewById(android.R.id.content), ListView.class).get(0);
                // Only the first ListView under the content view is tapped, at the given adapter
                // position and with that position's item id.
                list.performItemClick(null, row, list.getItemIdAtPosition(row));
            } else {
                shadowOf(activity).clickMenuItem(app.getResources().getIdentifier(tap, "id", app.getPackageName()));
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent without a component, such as a browse intent, is only reported. The
            // current screen stays on top and is printed again.
            if (next != null && next.getComponent() != null) {
                screens.peek().pause().stop();
                open(next);
            } else {
                if (next != null) System.out.println("handed to another app: " + next);
                print();
            }
        }
    }

    void open(Intent intent) throws Exception {
        // The class comes from the intent's component name, so only explicit intents can be
        // opened. setup takes the new controller through its lifecycle up to resume before it is
        // pushed.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup());
        print();
    }

    /** Prints the screen once its loads have finished. */
    void print() throws Exception {
        Host.settle();
        Activity activity = screens.peek().get();
        View content = activity.findViewById(android.R.id.content);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        for (TextView text : find(content, TextView.class)) {
            if (text.getText().length() > 0) System.out.println(text.getText());
        }
        for (ListView list : find(content, ListView.class)) {
            // The adapter's getView builds each row with no view to reuse, and the row's TextViews
            // are joined with | in tree order. A list without an adapter prints nothing.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                List<String> cells = new ArrayList<>();
                for (TextView cell : find(list.getAdapter().getView(i, null, list), TextView.class)) {
                    cells.add(cell.getText().toString());
                }
                System.out.println(i + ": " + String.join(" | ", cells));
            }
        }
        for (WebView web : find(content, WebView.class)) {
            System.out.println("web view: " + shadowOf(web).getLastLoadedUrl());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The views of a type in the tree under view, outside lists, whose rows print on their own. */
    static <V extends View> List<V> find(View view, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        // A ListView can still be returned by the type check above; only its children are skipped.
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
