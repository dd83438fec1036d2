/*
 * Robolectric tests for loading emoji font metadata. A FontLoadTask reads a font file through its
 * URI when run by TaskRunnable(3, task). It reports either metadata or a failure to a callback,
 * then drops its callback reference. A CompatHolder built from a context tries the same load
 * through a font provider instead.
 */
package app.trial;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiLoadTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /** A loader callback that keeps the loaded metadata or the failure; done opens when either arrives. */
    static class EmojiLoadCallback extends CompatUtils {
        EmojiMetadataHolder metadata;
        Throwable failure;
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onLoaded(EmojiMetadataHolder target) {
            metadata = target;
            done.countDown();
        }

        @Override
        public void onFailed(Throwable cause) {
            failure = cause;
            done.countDown();
        }
    }

    /**
     * A null font leaves the cache file absent. The task runs on the calling thread, so the
     * callback has already fired when this returns.
     */
    private EmojiLoadCallback load(String name, byte[] font) throws Exception {
        File file = new File(c.getCacheDir(), name);
        if (font != null) Files.write(file.toPath(), font);
        EmojiLoadCallback cb = new EmojiLoadCallback();
        FontLoadTask task = new FontLoadTask(c, Uri.fromFile(file), cb);
        new TaskRunnable(3, task).run();
        // The task must release its callback once it has delivered a result.
        assertNull(task.callback);
        return cb;
    }

    @Test
    public void fontMetadataReachesCallback() throws Exception {
        // One 'meta' table whose 'Emji' entry holds 4 bytes
        ByteBuffer font = ByteBuffer.allocate(60).putInt(0x10000).putShort((short) 1).putShort((short) 0).putInt(0)
                .putInt(0x6D657461).putInt(0).putInt(28).putInt(32)
                .putInt(1).putInt(0).putInt(0).putInt(1).putInt(0x456D6A69).putInt(28).putInt(4).putInt(0xCAFEF00D);
        EmojiLoadCallback cb = load("emoji.ttf", font.array());
        assertNull(cb.failure);
        assertNotNull(cb.metadata.getTypeface());
        // Only the 4-byte payload of the metadata entry is exposed, and its first int is the last
        // value written to the buffer.
        assertEquals(4, cb.metadata.getMetadataList().remaining());
        assertEquals(0xCAFEF00D, cb.metadata.getMetadataList().getInt(0));
    }

    @Test
    public void missingFontOrMetadataIsReportedAsFailure() throws Exception {
        // A missing file fails with a fetch status of 1. Twelve zero bytes hold no readable
        // metadata table.
        assertEquals("fetchFonts result is not OK. (1)", load("none.ttf", null).failure.getMessage());
        assertEquals("Cannot read metadata.", load("plain.ttf", new byte[12]).failure.getMessage());
    }

    @Test
    public void loadWithoutFontProviderFails() throws Exception {
        EmojiLoadCallback cb = new EmojiLoadCallback();
        new CompatHolder(c).load(cb);
        // Here the failure may arrive on another thread, so the test waits on the latch for up to
        // five seconds.
        assertTrue(cb.done.await(5, TimeUnit.SECONDS));
        assertEquals("EmojiCompat font provider not available on this device.", cb.failure.getMessage());
    }
}
