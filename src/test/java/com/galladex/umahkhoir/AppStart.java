/*
 * Launches the app's launcher activity under Robolectric and offers small helpers that other tests
 * use to read the screen. start finds the activity class through the package manager, runs it to
 * resumed and settles the host. The test then prints the toolbar title, list rows, player controls
 * and menu, and renders the window to a PNG.
 */
package com.galladex.umahkhoir;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would: the manifest's MAIN/LAUNCHER activity through create, start
 * and resume. Prints what the screen shows and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static Activity launch(AppHost host, Intent extras) throws ClassNotFoundException {
        return start(host, extras).get();
    }

    static ActivityController<? extends Activity> start(AppHost host, Intent extras) throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // Takes the first activity the package manager resolves for the launcher intent.
        String name = host.app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        if (extras != null) {
            // Extras are copied onto the launch intent after the lookup, so the activity receives
            // them through getIntent.
            launcher.putExtras(extras);
        }
        ActivityController<? extends Activity> controller
                = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup();
        host.settle();
        return controller;
    }

    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing id or a view that is not a TextView gives "" instead of failing.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    static String shown(Activity activity, int id) {
        // Unlike text, a missing view throws NullPointerException here, and both INVISIBLE and
        // GONE read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        AppCompatActivity activity = (AppCompatActivity) launch(host, null);

        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows currently laid out as children are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        System.out.println("Controls: title \"" + text(activity, R.id.track_title) + "\", time "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + ", play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause));
        // The menu is read from the Toolbar view that AppCompat uses as the action bar.
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        StringBuilder items = new StringBuilder("Options menu:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            items.append(" [").append(item.getTitle());
            if (item.hasSubMenu()) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    MenuItem choice = item.getSubMenu().getItem(j);
                    // Submenu choices follow a colon and are separated by commas, with checked
                    // ones marked, for example "[A: B, C (checked)]".
                    items.append(j == 0 ? ": " : ", ").append(choice.getTitle()).append(choice.isChecked() ? " (checked)" : "");
                }
            }
            items.append("]");
        }
        System.out.println(items);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target directory does not exist,
        // opening the stream throws.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }
}
