/*
 * Robolectric tests for AspectRatioImageView measuring and for the page's RecyclerView. Each image
 * gets a 200x100 drawable, so the derived side keeps a 2:1 ratio under the given adjust mode. The
 * enclosing target view, when one is found, bounds the size. The last test removes the list from
 * its parent and checks its adapter.
 */
package com.mivorio.dev696732.app730771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * The targetView names contentAdLayout; widthRatio scales that view's size when such an
     * ancestor exists.
     */
    private static AspectRatioImageView image(final String adjust, final String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.targetView, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, widthRatio).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(final View view, final int widthSpec, final int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesItselfByItsDrawable() {
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // Both sides may adjust: width takes the 300 limit and height follows as 300/2 = 150,
        // which fits.
        assertEquals("300x150", measure(image("width|height", "1"), atMost300, atMost300));
        // The exact width 300 gives a height of 150.
        assertEquals("300x150", measure(image("width", "1"), exactly300, atMost300));
        // The exact height 300 gives a width of 600, beyond the 300 the width spec allows.
        assertEquals("600x300", measure(image("height", "1"), atMost300, exactly300));

        // An enclosing target view bounds the size by its own size times the ratios
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(R.id.contentAdLayout);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView bounded = image("width|height", "0.5");
        target.addView(bounded);
        // 400 times 0.5 bounds the width to 200, and the height follows as 100.
        assertEquals("200x100", measure(bounded, atMost300, atMost300));

        // Attached, with no enclosing target view: the search ends at the root
        AspectRatioImageView attached = image("width|height", "0.5");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(attached);
        // Without a target ancestor the ratio is not applied, so the result matches the first
        // case.
        assertEquals("300x150", measure(attached, atMost300, atMost300));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() throws Exception {
        Host host = new Host();
        Audio250600 page = Robolectric.buildActivity(Audio250600.class).setup().get();
        RecyclerView list = (RecyclerView)page.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null);
        ((ViewGroup)list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
