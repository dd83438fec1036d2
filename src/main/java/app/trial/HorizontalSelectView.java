/*
 * An abstract horizontal scroll view that also receives item selection events from an adapter
 * view.
 */
package app.trial;

import android.widget.AdapterView;
import android.widget.HorizontalScrollView;

/**
 * 可选择项目的水平滚动视图。
 */
public abstract class HorizontalSelectView extends HorizontalScrollView implements AdapterView.OnItemSelectedListener {
    protected HorizontalSelectView() {
        super(null);
    }
}
