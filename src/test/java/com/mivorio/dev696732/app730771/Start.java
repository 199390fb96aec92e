/*
 * Opens the launcher page the same way the launcher check does and prints the page name and title,
 * each track with its description, and the player's title, times and play or pause state. It then
 * lays out and draws the whole window into a bitmap and saves it as a PNG.
 */
package com.mivorio.dev696732.app730771;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would, in its host Robolectric: the manifest's launcher page with the
 * shipped resources and assets, its services bound. Prints what the page shows and writes a
 * screenshot to target/screenshot.png. Run by the README's start command, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final AppCompatActivity page = (AppCompatActivity)Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        final RecyclerView list = (RecyclerView)page.findViewById(R.id.recycler);
        // The rows may not exist straight after setup, so printing waits until the adapter holds
        // at least one item.
        host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0));

        System.out.println("Page: " + page.getClass().getSimpleName() + ", title: " + page.getSupportActionBar().getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + adapter.getItem(i).title + " - " + adapter.getItem(i).description);
        }
        System.out.println("Player: " + ((TextView)page.findViewById(R.id.track_title)).getText() + "  "
                + ((TextView)page.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView)page.findViewById(R.id.time_total)).getText() + "  "
                + (page.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[play]" : "[pause]"));

        // The decor view holds the action bar and the page content, so the image shows the whole
        // window.
        View window = page.getWindow().getDecorView();
        int width = page.getResources().getDisplayMetrics().widthPixels;
        int height = page.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out at the display size before drawing gives every view its size; a
        // view that has never been laid out draws at zero size.
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        // Real pixels are drawn because the class runs in Robolectric's native graphics mode.
        Bitmap screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist. The quality of 100 does not matter for PNG, which is
        // lossless.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
