/*
 * Tests profile-installer result handling in three parts. CompatHolder in mode 0 around a
 * ProfileInstallReceiver sets the broadcast's result code and logs failure codes under the
 * ProfileInstaller tag. ProfileInstallerHelper logs or ignores results depending on its mode. The
 * helper also finds entries by name or alias and reads package signatures. ProfileEntry.allEntries
 * is static, so the alias test empties it when done.
 */
package app.trial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import androidx.profileinstaller.ProfileInstallReceiver;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProfileResultTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private int receive(int code, IOException data) {
        // Each call uses its own action, profile plus the code, so receivers registered by earlier
        // calls in the same test are not triggered.
        c.registerReceiver(new ProfileInstallReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new CompatHolder(0, this).onResultReceived(code, data);
            }
        }, new IntentFilter("profile" + code), Context.RECEIVER_NOT_EXPORTED);
        int[] result = {0};
        // The ordered broadcast starts with result code 0 and ends in this final receiver, so the
        // returned value is whatever the handler set.
        c.sendOrderedBroadcast(new Intent("profile" + code).setPackage(c.getPackageName()), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
            }
        }, null, 0, null, null);
        // Delivery is queued on the main looper, and idling runs both receivers before the result
        // is read.
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    @Test
    public void receiverResultIsSetAndOnlyFailuresLogged() {
        assertEquals(7, receive(7, new IOException("disk")));
        assertEquals("RESULT_IO_EXCEPTION", ShadowLog.getLogsForTag("ProfileInstaller").get(0).msg);
        // Code 42 with null data still sets the result but adds no log entry.
        assertEquals(42, receive(42, null));
        assertEquals(1, ShadowLog.getLogsForTag("ProfileInstaller").size());
    }

    @Test
    public void helperLogsFailureCodesAndMode18IgnoresAll() {
        ProfileInstallerHelper.Companion.getMode0().onProfileResult(6, null);
        assertEquals("RESULT_BASELINE_PROFILE_NOT_FOUND", ShadowLog.getLogsForTag("ProfileInstaller").get(0).msg);
        // Code 7 casts its data, so a String fails; mode 18 takes the same call without throwing.
        assertThrows(ClassCastException.class, () -> ProfileInstallerHelper.Companion.getMode0().onProfileResult(7, "x"));
        new ProfileInstallerHelper(18).onProfileResult(7, "x");
    }

    @Test
    public void aliasLookupNormalizesNameThenAliases() {
        ProfileEntry wifi = new ProfileEntry("Wi-Fi", Arrays.asList("WLAN"));
        ProfileEntry.allEntries.add(new ProfileEntry("Bluetooth", Collections.<String>emptyList()));
        ProfileEntry.allEntries.add(wifi);
        // Matching ignores case and hyphens: WIFI meets the name Wi-Fi and w-lan meets the alias
        // WLAN, while the Bluetooth entry scanned first matches neither.
        assertSame(wifi, ProfileInstallerHelper.Companion.findByAlias("WIFI"));
        assertSame(wifi, ProfileInstallerHelper.Companion.findByAlias("w-lan"));
        assertNull(ProfileInstallerHelper.Companion.findByAlias(null));
        assertNull(ProfileInstallerHelper.Companion.findByAlias("Radio"));
        ProfileEntry.allEntries.clear();
    }

    @Test
    public void signaturesOfInstalledPackage() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "app.other";
        info.signatures = new Signature[] {new Signature("0a0b")};
        shadowOf(c.getPackageManager()).installPackage(info);
        PackageManager pm = c.getPackageManager();
        assertArrayEquals(info.signatures, new ProfileInstallerHelper(0).getSignatures(pm, "app.other"));
        // An unknown package surfaces as NameNotFoundException rather than null.
        assertThrows(PackageManager.NameNotFoundException.class, () -> new ProfileInstallerHelper(0).getSignatures(pm, "app.none"));
    }
}
