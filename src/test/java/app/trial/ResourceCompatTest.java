/*
 * Tests CompatUtils on colour state lists, drawables and up-navigation intents. Colour lists
 * inflated from XML are cached until the configuration changes, and plain colours come back as
 * single-colour lists. An activity's parent is read from its meta-data or from parentActivityName,
 * as registered through the activity helper.
 */
package app.trial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceCompatTest {
    public static class Child extends Activity {}

    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void xmlColorListIsCachedUntilConfigurationChanges() {
        int id = android.R.color.primary_text_light;
        ColorStateList first = CompatUtils.getColorStateList(c, id);
        assertTrue(first.isStateful());
        // A second lookup under the same configuration returns the cached instance.
        assertSame(first, CompatUtils.getColorStateList(c, id));
        RuntimeEnvironment.setQualifiers("+land");
        // Switching to landscape changes the configuration, so a new list is built, with the same
        // default colour.
        ColorStateList fresh = CompatUtils.getColorStateList(c, id);
        assertNotSame(first, fresh);
        assertEquals(first.getDefaultColor(), fresh.getDefaultColor());
    }

    @Test
    public void plainColorFallsBackToFrameworkAndDrawableLoads() {
        ColorStateList black = CompatUtils.getColorStateList(c, android.R.color.black);
        assertFalse(black.isStateful());
        assertEquals(Color.BLACK, black.getDefaultColor());
        assertNotNull(CompatUtils.getDrawable(c, android.R.drawable.ic_delete));
    }

    /**
     * Registers an activity with the shadow package manager; an optional parent can be given
     * through the support meta-data key instead of parentActivityName.
     */
    private void activity(String name, String parent, String metaParent) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = c.getPackageName();
        info.name = name;
        info.parentActivityName = parent;
        if (metaParent != null) {
            info.metaData = new Bundle();
            info.metaData.putString("android.support.PARENT_ACTIVITY", metaParent);
        }
        shadowOf(c.getPackageManager()).addOrUpdateActivity(info);
    }

    @Test
    public void parentComesFromMetaDataOrParentActivityName() throws Exception {
        // The leading dot in .Home is resolved against the package name, giving app.trial.Home.
        activity(Child.class.getName(), null, ".Home");
        activity("app.trial.Home", null, null);
        activity("app.trial.Leaf", Child.class.getName(), null);
        Activity a = Robolectric.buildActivity(Child.class).get();

        Intent up = CompatUtils.createParentIntent(a);
        assertEquals("app.trial.Home", up.getComponent().getClassName());
        // Home has no parent of its own, and the intent toward it carries ACTION_MAIN; Child does
        // have a parent, and the intent toward Child below carries no action.
        assertEquals(Intent.ACTION_MAIN, up.getAction());

        Intent fromLeaf = CompatUtils.createParentIntentFor(a, new ComponentName(c, "app.trial.Leaf"));
        assertEquals(Child.class.getName(), fromLeaf.getComponent().getClassName());
        assertNull(fromLeaf.getAction());
    }
}
