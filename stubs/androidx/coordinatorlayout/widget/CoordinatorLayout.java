// Stand-in for androidx.coordinatorlayout.widget.CoordinatorLayout: last applied insets and the status-bar background flag as public fields; every child's params become CoordinatorParams, as the real one converts them.
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.trial.CoordinatorParams;
import app.trial.InsetsCompat;

public class CoordinatorLayout extends FrameLayout {
    public InsetsCompat mLastInsets;
    public boolean mDrawStatusBarBackground;

    public CoordinatorLayout(Context context) {
        super(context);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new CoordinatorParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof CoordinatorParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new CoordinatorParams((LayoutParams) super.generateLayoutParams(p));
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new CoordinatorParams(super.generateLayoutParams(attrs));
    }
}
