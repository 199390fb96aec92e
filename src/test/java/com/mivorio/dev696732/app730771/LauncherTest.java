/*
 * Opens the app's launcher page under Robolectric and checks its first state: the action bar
 * title, the four track titles in adapter order, and a player that has no track, reads 0:00 and
 * offers play rather than pause. A second check reads Glide's private decodeFormat field by
 * reflection, after Glide.get has built its singleton, to confirm the configured format took
 * effect.
 */
package com.mivorio.dev696732.app730771;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherPageOpensWithItsTracksAndAnIdlePlayer() throws Exception {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        // The activity class comes from the launch intent rather than being named, so the check
        // follows whichever page the manifest marks as launcher; with no launcher entry the intent
        // is null and getComponent throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppCompatActivity page = (AppCompatActivity)Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        RecyclerView list = (RecyclerView)page.findViewById(R.id.recycler);
        // The rows may not exist straight after setup, so everything below waits until the adapter
        // is set and holds at least one item.
        host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0));

        assertEquals("Audio", page.getSupportActionBar().getTitle().toString());
        PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every title is followed by ';', which is why the expected string for four tracks
            // ends with a separator.
            rows.append(adapter.getItem(i).title).append(';');
        }
        assertEquals("Tone A;Tone C;C major chord;G major chord;", rows.toString());
        assertEquals("No track", ((TextView)page.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView)page.findViewById(R.id.time_current)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void glideTakesTheDecodeFormatOfTheManifestsModule() throws Exception {
        // If Glide's field is renamed, getDeclaredField throws NoSuchFieldException and fails the
        // check instead of letting it pass.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
