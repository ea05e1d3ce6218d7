/*
 * Checks what the launcher activity shows on a first start. It also checks how the shuffle and
 * repeat indicators step the play modes in line with the menu's checked items, and that those
 * modes survive a restart. Two building blocks are tested on their own: AspectRatioImageView's
 * measuring and Glide's configured decode format. The static helpers menu, checked and active are
 * also called from the other tests.
 */
package com.galladex.umahkhoir;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the launcher activity with its list, controls and menu, the play modes, and
 * the pieces it is built from.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppHost host = new AppHost();

    static Menu menu(Activity activity) {
        // The toolbar with appcompat's action_bar id is the one that carries the options menu.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    static boolean checked(Activity activity, int id) {
        // Invalidates and idles the main looper so the menu is rebuilt from the current modes
        // before its checked state is read.
        activity.invalidateOptionsMenu();
        shadowOf(activity.getMainLooper()).idle();
        return menu(activity).findItem(id).isChecked();
    }

    /**
     * Whether an indicator has the active colour, that of the play button.
     */
    static boolean active(Activity activity, int id) {
        // Compares colour filters with equals, taking the play button's filter as the active
        // colour; the indicator's filter must not be null.
        return ((ImageView) activity.findViewById(id)).getColorFilter()
                .equals(((ImageView) activity.findViewById(R.id.play)).getColorFilter());
    }

    @Test
    public void firstStartShowsTheTracksTheIdleControlsAndTheMenuWithoutRefresh() throws Exception {
        Activity activity = AppStart.launch(host, null);

        assertEquals("Umah Khoir Radio", ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Evening Tone", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // Idle controls: no track title, zero times, play shown and pause hidden.
        assertEquals("No track", AppStart.text(activity, R.id.track_title));
        assertEquals("0:00", AppStart.text(activity, R.id.time_current));
        assertEquals("0:00", AppStart.text(activity, R.id.time_total));
        assertEquals("shown", AppStart.shown(activity, R.id.play));
        assertEquals("hidden", AppStart.shown(activity, R.id.pause));
        Menu menu = menu(activity);
        for (int id : new int[]{R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode}) {
            assertTrue(menu.findItem(id) != null);
        }
        // Without a saved playlist there is no refresh entry (see PlaylistTest).
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void indicatorsStepThePlayModesWhichTheMenuShowsAndARestartKeeps() throws Exception {
        Activity activity = AppStart.launch(host, null);
        assertFalse(active(activity, R.id.indicator_shuffle));

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(active(activity, R.id.indicator_shuffle));
        assertTrue(checked(activity, R.id.shuffle_mode_on));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(activity, R.id.shuffle_mode_off));

        // Repeat cycles off to single to all and back to off. The indicator is active for single
        // and all (i < 2) and inactive once off.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(checked(activity, items[i]));
            assertEquals(i < 2, active(activity, R.id.indicator_repeat));
        }

        // Leaves shuffle on and repeat at all (off to single to all) before finishing. The
        // relaunched activity shows both, so these modes are kept outside the activity.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.finish();
        Activity restarted = AppStart.launch(host, null);
        assertTrue(active(restarted, R.id.indicator_shuffle));
        assertTrue(checked(restarted, R.id.shuffle_mode_on));
        assertTrue(checked(restarted, R.id.repeat_mode_all));
    }

    @Test
    public void aspectRatioImageViewFromXmlSizesItselfToItsDrawable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Overrides the intrinsic size, since a plain ColorDrawable reports none.
        ColorDrawable drawable = new ColorDrawable(0xFF000000) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With a 200 x 100 drawable and a width of exactly 300, the view keeps width 300 and
        // derives height 300 x 100 / 200 = 150, within the 1000 AT_MOST limit.
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void glideTakesItsOptionsFromGlideConfiguration() {
        Glide glide = Glide.get(host.app);
        // decodeFormat is read by reflection, since the field is not public.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
