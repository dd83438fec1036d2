/*
 * Runs when an action bar animation ends and updates the controller it holds. Mode 0 finishes
 * hiding the action mode: it resets the offsets, hides the container, ends the action mode and
 * asks for insets again. Any other mode only clears the controller's animator and requests a new
 * layout.
 */
package app.trial;

import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

public final class ActionModeAnimEnd extends CompatUtils {
    public final int mode;
    public final ActionBarController owner;

    public ActionModeAnimEnd(ActionBarController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * 动画结束回调：mode 为 0 时隐藏容器并结束 ActionMode，否则重新布局容器。
     */
    @Override
    public void onAnimationEnd() {
        switch (mode) {
            case 0:
                // The overlay and container translations go back to 0 only when the overlay is
                // shown and present, so the next show starts untranslated.
                if (owner.overlayShown && owner.overlayView != null) {
                    owner.overlayView.setTranslationY(0.0f);
                    owner.container.setTranslationY(0.0f);
                }
                owner.container.setVisibility(View.GONE);
                owner.container.setTransitioning(false);
                owner.animator = null;
                // The callback is cleared right after onDestroyActionMode, so a repeated end event
                // finds it null and cannot destroy the mode twice.
                ActionModeCallback cb = owner.actionModeCallback;
                if (cb != null) {
                    cb.onDestroyActionMode(owner.actionMode);
                    owner.actionMode = null;
                    owner.actionModeCallback = null;
                }
                ActionBarOverlayLayout layout = owner.overlayLayout;
                if (layout != null) {
                    // The overlay layout gets a fresh insets pass once the container is gone.
                    ViewInsets.requestApplyInsets(layout);
                    return;
                }
                return;
            default:
                // A nonzero mode leaves the container visible; a null animator marks that no
                // animation is running.
                owner.animator = null;
                owner.container.requestLayout();
                return;
        }
    }
}
