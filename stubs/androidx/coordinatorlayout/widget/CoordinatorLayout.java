// Stand-in for androidx.coordinatorlayout.widget.CoordinatorLayout: last applied insets and the status-bar background flag as public fields; children get CoordinatorParams.
package androidx.coordinatorlayout.widget;

import android.content.Context;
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
}
