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
                ActionBarController showing = owner;
                if (showing.overlayShown && showing.overlayView != null) {
                    showing.overlayView.setTranslationY(0.0f);
                    showing.container.setTranslationY(0.0f);
                }
                showing.container.setVisibility(View.GONE);
                showing.container.setTransitioning(false);
                showing.animator = null;
                ActionModeCallback cb = showing.actionModeCallback;
                if (cb != null) {
                    cb.onDestroyActionMode(showing.actionMode);
                    showing.actionMode = null;
                    showing.actionModeCallback = null;
                }
                ActionBarOverlayLayout layout = showing.overlayLayout;
                if (layout != null) {
                    ViewInsets.requestApplyInsets(layout);
                    return;
                }
                return;
            default:
                ActionBarController active = owner;
                active.animator = null;
                active.container.requestLayout();
                return;
        }
    }
}
