// Stand-in for androidx.appcompat.widget.ActionBarOverlayLayout: the layout that holds the action bar over the content.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ActionBarOverlayLayout extends FrameLayout {
    public ActionBarOverlayLayout(Context context) {
        super(context);
    }
}
