/*
 * Robolectric tests for the app's view compatibility code. They cover the action-mode animation
 * end listener, the window-insets listener on a CoordinatorLayout, the content-info builder,
 * text-view helpers and span-aware deletion. The tests build real framework views and overriding
 * subclasses, then check the visible state they leave behind.
 */
package app.trial;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.widget.ActionBarOverlayLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompatViewsTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Each action-mode callback run adds 1 and each requestApplyInsets adds 10, so a single total
     * shows how often each one ran.
     */
    private int calls;

    @Test
    public void actionModeEndHidesContainerAndEndsModeOnce() {
        var bar = new ActionBarController(new ActionBarController.Container(c));
        bar.actionModeCallback = mode -> calls++;
        bar.overlayLayout = new ActionBarOverlayLayout(c) {
            @Override public void requestApplyInsets() { calls += 10; }
        };
        var end = new ActionModeAnimEnd(bar, 0);
        end.onAnimationEnd();
        end.onAnimationEnd();
        // The test reads 21 as the mode callback running once (1) and insets being requested twice
        // (20) over the two onAnimationEnd calls. The container ends up GONE.
        assertEquals(21, calls);
        assertEquals(View.GONE, bar.container.getVisibility());
        // Laying the container out clears its pending layout request, so the assertion below can
        // only pass if the variant built with 1 asked for a new layout.
        bar.container.layout(0, 0, 1, 1);
        new ActionModeAnimEnd(bar, 1).onAnimationEnd();
        assertTrue(bar.container.isLayoutRequested());
    }

    /**
     * Builds insets with only a top system-window inset of px pixels, the case that controls the
     * status-bar background.
     */
    private static InsetsCompat top(int px) {
        return new InsetsCompat(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, px, 0, 0)).build());
    }

    @Test
    public void insetsSetStatusBarFlagOnlyWhenChanged() {
        var layout = new CoordinatorLayout(c);
        var child = new View(c);
        child.setFitsSystemWindows(true);
        layout.addView(child, new FrameLayout.LayoutParams(-1, -2));
        var holder = new CompatHolder(0, layout);
        var insets = top(24);
        // The listener returns the same insets object it received, and a top inset of 24 turns
        // status-bar background drawing on.
        assertSame(insets, holder.onApplyWindowInsets(layout, insets));
        assertTrue(layout.mDrawStatusBarBackground);
        // Clears the pending layout so the next call, with the same 24px inset, can be shown to
        // request nothing.
        layout.layout(0, 0, 1, 1);
        holder.onApplyWindowInsets(layout, top(24));
        assertFalse(layout.isLayoutRequested());
        // Dropping the top inset to 0 clears the flag, marks the layout as not drawing itself, and
        // requests a layout.
        holder.onApplyWindowInsets(layout, top(0));
        assertFalse(layout.mDrawStatusBarBackground);
        assertTrue(layout.willNotDraw());
        assertTrue(layout.isLayoutRequested());
    }

    @Test
    public void contentInfoIsBuiltAndRead() {
        var clip = ClipData.newPlainText("l", "hi");
        // Here the (clip, 2) constructor acts as a builder whose source is 2. build().compat
        // exposes the result, and its getters must return exactly what was set.
        var builder = new CompatHolder(clip, 2);
        builder.setFlags(1);
        var uri = Uri.parse("content://x");
        builder.setLinkUri(uri);
        builder.setExtras(new Bundle());
        var info = builder.build().compat;
        assertEquals(1, info.getFlags());
        assertEquals(2, info.getSource());
        assertSame(clip, info.getClip());
        assertSame(uri, info.getWrapped().getLinkUri());
        assertTrue(info.toString().startsWith("ContentInfoCompat{"));
    }

    @Test
    public void textHelpers() {
        var view = new TextView(c);
        int font = view.getPaint().getFontMetricsInt(null);
        // getFontMetricsInt(null) gives the font's natural line height, so asking for that height
        // plus 5 leaves a line-spacing extra of 5.
        CompatUtils.setLineHeight(view, font + 5);
        assertEquals(5f, view.getLineSpacingExtra(), 0f);
        CompatUtils.setFirstBaselineToTopHeight(view, 40);
        assertEquals(40, view.getFirstBaselineToTopHeight());
        int bottom = view.getPaint().getFontMetricsInt().bottom;
        // The bottom padding is the requested height minus the font's bottom metric: bottom + 20
        // leaves padding 20.
        CompatUtils.setLastBaselineToBottomHeight(view, bottom + 20);
        assertEquals(20, view.getPaddingBottom());
        assertEquals(view.getBreakStrategy(), CompatUtils.getTextMetricsParams(view).getBreakStrategy());
        TrialAccountUtils.setTooltipText(view, "tip");
        assertEquals("tip", view.getTooltipText());
        var adapter = new ArrayAdapter<String>(c, 0);
        SpinnerThemeUtil.applyDropDownTheme(adapter, c.getTheme());
        assertSame(c.getTheme(), adapter.getDropDownViewTheme());
    }

    @Test
    public void deleteRemovesWholeSpanBeforeCursor() {
        // "a" is followed by a surrogate pair, so the span over 1..3 covers both chars of one
        // emoji.
        var text = new SpannableStringBuilder("a\uD83D\uDE00");
        text.setSpan(new SpanRange(), 1, 3, 0);
        Selection.setSelection(text, 1, 3);
        var editor = new BaseInputConnection(new View(c), true);
        var pih = ProfileInstallerHelper.Companion;
        // With a range selected, nothing is deleted and false comes back. With the cursor
        // collapsed at the span's end, deleting one char removes the whole two-char span and
        // leaves "a".
        assertFalse(pih.deleteSpansAroundSelection(editor, text, 1, 0, true));
        Selection.setSelection(text, 3);
        assertTrue(pih.deleteSpansAroundSelection(editor, text, 1, 0, true));
        assertEquals("a", text.toString());
    }
}
