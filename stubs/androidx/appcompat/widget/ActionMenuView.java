// Stand-in for androidx.appcompat.widget.ActionMenuView: the menu view's item-click listener and menu callback, as public fields.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

import app.trial.MenuCallback;

public class ActionMenuView extends LinearLayout {
    public Object mOnMenuItemClickListener;
    public MenuCallback mMenuBuilderCallback;

    public ActionMenuView(Context context) {
        super(context);
    }
}
