/*
 * Runs two custom widgets inside a Robolectric activity. It checks that ColumnGridLayoutManager
 * changes its column count to fit the RecyclerView's width once laid out, and keeps that count
 * when the view is attached again or given a new manager. It also checks that
 * CustomCheckboxPreference lets a title that starts as single-line wrap.
 */
package com.fenvavio.AbdullahAlFarwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    public void gridColumnsFollowTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // The constructor's 2 columns stay in force until the first layout.
        ColumnGridLayoutManager beforeLayout = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(beforeLayout);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1080, 800));
        assertEquals(2, beforeLayout.getSpanCount());

        // Running the main looper performs the pending layout that changes the column count.
        shadowOf(Looper.getMainLooper()).idle();
        // 1080 px wide with an ideal width of 600 px for 2 columns: 4 columns of 270 px come nearest to 300.
        assertEquals(4, beforeLayout.getSpanCount());
        // Attached again, it still starts from 2 columns, so the same width keeps 4.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1080, 800));
        assertEquals(4, beforeLayout.getSpanCount());

        // A new manager set on a view that has already been laid out takes its width at once and
        // gives 4 columns.
        ColumnGridLayoutManager laidOut = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(laidOut);
        assertEquals(4, laidOut.getSpanCount());
    }

    @Test
    public void checkboxTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        FrameLayout row = new FrameLayout(activity);
        row.addView(title);

        // The row holds a single-line view with the platform title id, which binding is expected
        // to find and let wrap.
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertTrue(title.getMaxLines() > 1);
    }
}
