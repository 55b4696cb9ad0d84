/*
 * Checks three custom views under Robolectric, each built from an attribute set on a plain
 * activity. AspectRatioImageView is measured with a 200x100 bitmap, a 2:1 image, under different
 * flags values and with an ancestor cap. TintableImageView's color filter is compared with the
 * color the same ColorStateList gives for each drawable state. DetachingRecyclerView is attached
 * to and removed from the content view to show that it drops its adapter.
 */
package com.mivorio.dev341420.app417183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Sets only the flags attribute, given as a string, and a 200x100 image, so every view it
     * returns works from a 2:1 ratio.
     */
    private AspectRatioImageView ratioView(String flags) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, flags).build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsFlags() {
        AspectRatioImageView heightFromWidth = ratioView("1");
        // Flags 1 with an exact width of 300 gives a height of 300 * 100 / 200 = 150, well inside
        // the 1000 limit.
        heightFromWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        // Flags 3 in an exact 300x300 box keeps the 2:1 ratio, which gives 300x150 rather than
        // filling the height.
        AspectRatioImageView fit = ratioView("3");
        fit.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        FrameLayout parent = new FrameLayout(activity);
        // This id is what the view's parentId attribute names, so this FrameLayout is the ancestor
        // whose size caps the view.
        parent.setId(R.id.refresh_progress);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, "2").addAttribute(R.attr.parentId, "@id/refresh_progress")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        // The 400x400 layout params supply the ancestor height that the cap is taken from.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // height capped at 400 * 0.5 = 200, width follows the 2:1 image
        assertEquals(400, view.getMeasuredWidth());
    }

    @Test
    public void tintableImageViewTintFollowsItsState() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
        // The expected colors are read from the same list for each state, so the test hard-codes
        // no color values.
        ColorStateList list = activity.getResources().getColorStateList(android.R.color.primary_text_dark, null);
        view.setEnabled(true);
        assertEquals(new PorterDuffColorFilter(list.getColorForState(view.getDrawableState(), 0), PorterDuff.Mode.SRC_IN),
                view.getColorFilter());
        view.setEnabled(false);
        int disabled = list.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A null list clears the filter entirely instead of leaving the last tint.
        view.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter; any non-null adapter shows the drop on detach.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(activity)) { };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 1;
            }
        });
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view);
        assertNotNull(view.getAdapter());
        // Removing the view detaches it from the window, and after that getAdapter must return
        // null.
        content.removeView(view);
        assertNull(view.getAdapter());
    }
}
