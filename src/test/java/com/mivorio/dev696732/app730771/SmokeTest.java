package com.mivorio.dev696732.app730771;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() throws Exception {
        Host host = new Host();
        final Audio250600 a = Robolectric.buildActivity(Audio250600.class).setup().get();
        final RecyclerView r = a.findViewById(R.id.recycler);
        host.await(() -> r.getAdapter() != null);
        System.out.println("TITLE " + a.getSupportActionBar().getTitle());
        for (int i = 0; i < r.getAdapter().getItemCount(); i++) System.out.println("ROW " + ((PlaylistAdapter) r.getAdapter()).getItem(i).title + " " + ((PlaylistAdapter) r.getAdapter()).getItem(i).uri);
        System.out.println(Audio250600_PlaylistManager.readStatus(a));
    }
}
