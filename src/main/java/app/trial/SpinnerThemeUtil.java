/*
 * Sets an adapter's drop-down theme only when it differs from the current one; Objects.equals lets
 * null themes compare without error.
 */
package app.trial;

import android.content.res.Resources;
import android.widget.ThemedSpinnerAdapter;

import java.util.Objects;

public abstract class SpinnerThemeUtil {
    public static void applyDropDownTheme(ThemedSpinnerAdapter spinnerAdapter, Resources.Theme theme) {
        if (!Objects.equals(spinnerAdapter.getDropDownViewTheme(), theme)) {
            spinnerAdapter.setDropDownViewTheme(theme);
        }
    }
}
