/*
 * Robolectric tests of ComplainView, the tab shown beside an ad that opens a ComplainPopup. Each
 * test gets a fresh activity, ad view and report recorder from setUp, and show attaches the ad and
 * then the tab to a parent. Time is advanced by idling the main looper a fixed number of
 * milliseconds, so slide and hold timings are checked step by step. The assertions treat state 0
 * as collapsed, 1 as expanded and 2 as popup open.
 */
package com.appodeal.ads.utils.complain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ComplainViewTest {

    /** Records each report, as a caller's ComplainData would receive it. */
    static class Reports implements ComplainData {
        /**
         * Each entry is {anchor, mode}: index 0 holds the view and index 1 the boxed mode.
         */
        final List<Object[]> received = new ArrayList<>();

        @Override
        public void onComplain(View anchor, int mode) {
            received.add(new Object[]{anchor, mode});
        }
    }

    private Activity activity;
    private View ad;
    private Reports reports;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new View(activity);
        reports = new Reports();
    }

    /**
     * setContentView runs first so the parent is attached to the window. The ad is added before
     * the tab, so the popup becomes the third child. Idling the main looper lets any posted work
     * finish before the asserts run.
     */
    private ComplainView show(ViewGroup parent, int mode) {
        activity.setContentView(parent);
        parent.addView(ad);
        ComplainView view = new ComplainView(activity, ad, reports, mode, parent);
        parent.addView(view);
        ShadowLooper.idleMainLooper();
        return view;
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void assertSize(View view, int width, int height) {
        assertEquals(width, view.getLayoutParams().width);
        assertEquals(height, view.getLayoutParams().height);
    }

    private static void assertBitmap(View arrow, int width, int height) {
        BitmapDrawable drawable = (BitmapDrawable) arrow.getBackground();
        assertEquals(width, drawable.getBitmap().getWidth());
        assertEquals(height, drawable.getBitmap().getHeight());
    }

    /**
     * The first tap expands the tab, the 200 ms idle lets the slide finish, and the second tap,
     * made while expanded, opens the popup. The panel is the popup's only child.
     */
    private TextView openPopup(ComplainView view) {
        view.performClick();
        idle(200);
        view.performClick();
        return (TextView) view.popup.getChildAt(0);
    }

    @Test
    public void showsCollapsedTabInPortrait() {
        ComplainView view = show(new FrameLayout(activity), 3);

        assertTrue(view.getLayoutParams() instanceof FrameLayout.LayoutParams);
        assertEquals(LinearLayout.HORIZONTAL, view.getOrientation());
        assertSame(view.firstArrow, view.getChildAt(0));
        // In portrait with mode 3, the arrows are laid out at 21 by 30 and 15 by 30, while the
        // bitmap behind the first arrow is 35 by 50. The collapsed tab sits shifted left by the
        // first arrow's width, which is 21.
        assertSize(view.firstArrow, 21, 30);
        assertSize(view.secondArrow, 15, 30);
        assertBitmap(view.firstArrow, 35, 50);
        assertEquals(-21f, view.getTranslationX(), 0f);
        assertEquals(0f, view.getTranslationY(), 0f);
        assertEquals(0, view.state);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeLayoutFollowsModeAndParent() {
        RelativeLayout relative = new RelativeLayout(activity);
        ComplainView view = show(relative, 3);

        // In landscape inside a RelativeLayout, the tab aligns to the parent's bottom and stacks
        // vertically, with the first arrow moved to index 1. The sizes and bitmap swap axes, and
        // the collapsed offset moves from X -21 to Y +21.
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(LinearLayout.VERTICAL, view.getOrientation());
        assertEquals(0f, view.getRotation(), 0f);
        assertSame(view.firstArrow, view.getChildAt(1));
        assertSize(view.firstArrow, 30, 21);
        assertBitmap(view.firstArrow, 50, 35);
        assertEquals(0f, view.getTranslationX(), 0f);
        assertEquals(21f, view.getTranslationY(), 0f);

        // Mode 4 stays horizontal even in landscape and uses a 10 by 15 first arrow.
        ComplainView mode4 = new ComplainView(activity, ad, reports, 4, relative);
        assertEquals(LinearLayout.HORIZONTAL, mode4.getOrientation());
        assertSize(mode4.firstArrow, 10, 15);

        // Mode 7 in a LinearLayout gets LinearLayout params, zero-sized arrows and a zero slide
        // distance.
        ComplainView other = new ComplainView(activity, ad, reports, 7, new LinearLayout(activity));
        assertTrue(other.getLayoutParams() instanceof LinearLayout.LayoutParams);
        assertSize(other.firstArrow, 0, 0);
        assertSize(other.secondArrow, 0, 0);
        assertEquals(0, other.slideDistance);
    }

    @Test
    public void firstTapSlidesOutThenBackAfterOneSecond() {
        ComplainView view = show(new FrameLayout(activity), 3);

        // The state changes at once on the tap. By 200 ms the tab has fully slid out to 0, it
        // still holds at 1100 ms, and by 1400 ms it has slid back to -21 with state 0.
        view.performClick();
        assertEquals(1, view.state);
        idle(200);
        assertEquals(0f, view.getTranslationX(), 0f);
        idle(900);
        assertEquals(0f, view.getTranslationX(), 0f);
        idle(300);
        assertEquals(-21f, view.getTranslationX(), 0f);
        assertEquals(0, view.state);

        // A tap on the second arrow also expands the tab, not only a tap on the whole view.
        view.secondArrow.performClick();
        assertEquals(1, view.state);
    }

    @Test
    public void restoreCollapsesOnlyAnExpandedTab() {
        ComplainView view = show(new FrameLayout(activity), 3);

        // Calling restore on a tab that is already collapsed leaves it at -21.
        view.restore();
        idle(200);
        assertEquals(-21f, view.getTranslationX(), 0f);

        view.firstArrow.performClick();
        idle(200);
        view.restore();
        idle(200);
        assertEquals(-21f, view.getTranslationX(), 0f);
        assertEquals(0, view.state);
    }

    @Test
    public void configurationChangeLaysOutAgain() {
        ComplainView view = show(new FrameLayout(activity), 3);

        // The "+land" qualifier appends landscape to the current configuration. Dispatching the
        // change rebuilds the layout in place: there are still exactly two children, so the arrows
        // are reordered, not added again.
        RuntimeEnvironment.setQualifiers("+land");
        view.dispatchConfigurationChanged(activity.getResources().getConfiguration());

        assertEquals(LinearLayout.VERTICAL, view.getOrientation());
        assertEquals(2, view.getChildCount());
        assertSame(view.firstArrow, view.getChildAt(1));
        assertEquals(21f, view.getTranslationY(), 0f);
    }

    @Test
    public void secondTapOpensPopupOverParent() {
        FrameLayout parent = new FrameLayout(activity);
        ComplainView view = show(parent, 3);

        // The popup is attached to the tab's parent, not to the tab, and is sized to the parent's
        // measured size.
        openPopup(view);
        assertEquals(2, view.state);
        assertSame(parent, view.popup.getParent());
        assertSize(view.popup, parent.getMeasuredWidth(), parent.getMeasuredHeight());

        // A tap while the popup is open keeps state 2 and adds no second popup: the parent still
        // holds the ad, the tab and one popup.
        view.performClick();
        assertEquals(2, view.state);
        assertEquals(3, parent.getChildCount());

        // After a layout pass, the popup follows a resize of the parent to 300 by 200.
        parent.setLayoutParams(new FrameLayout.LayoutParams(300, 200));
        idle(100);
        assertEquals(300, view.popup.getWidth());
        assertEquals(200, view.popup.getHeight());
    }

    @Test
    public void reportReachesCallerOnce() {
        FrameLayout parent = new FrameLayout(activity);
        ComplainView view = show(parent, 3);

        // One report arrives carrying the ad and mode 3. The popup is removed, leaving the ad and
        // tab, and the tab returns to state 0.
        openPopup(view).performClick();
        assertEquals(1, reports.received.size());
        assertSame(ad, reports.received.get(0)[0]);
        assertEquals(3, reports.received.get(0)[1]);
        assertEquals(2, parent.getChildCount());
        assertEquals(0, view.state);

        // Once the ad is reported, the reopened popup shows the reported note. A tap on that note
        // sends nothing and leaves the popup attached.
        TextView reported = openPopup(view);
        assertEquals("This ad has been reported", reported.getText().toString());
        reported.performClick();
        assertEquals(1, reports.received.size());
        assertEquals(3, parent.getChildCount());
    }

    @Test
    public void dimmedTapAndRestoreCloseWithoutReport() {
        FrameLayout parent = new FrameLayout(activity);
        ComplainView view = show(parent, 3);

        openPopup(view);
        // A tap on the dimmed layer closes the popup without a report.
        view.popup.performClick();
        assertEquals(2, parent.getChildCount());
        assertEquals(0, view.state);

        openPopup(view);
        // Calling restore while the popup is open removes it and clears the popup field.
        view.restore();
        assertNull(view.popup);
        assertEquals(2, parent.getChildCount());
        assertEquals(0, view.state);
        assertTrue(reports.received.isEmpty());
    }

    @Test
    public void bindClearsDismissalAndReportsToNewAd() {
        FrameLayout parent = new FrameLayout(activity);
        ComplainView view = show(parent, 3);
        openPopup(view).performClick();

        View otherAd = new View(activity);
        Reports otherReports = new Reports();
        // bind clears the reported flag, so the panel offers the report again, and it routes the
        // next report only to the new ad and recorder.
        view.bind(otherAd, otherReports, parent);
        openPopup(view).performClick();

        assertEquals(1, reports.received.size());
        assertEquals(1, otherReports.received.size());
        assertSame(otherAd, otherReports.received.get(0)[0]);
    }
}
