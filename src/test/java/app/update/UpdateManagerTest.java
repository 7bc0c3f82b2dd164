/*
 * Tests how UpdateManager and the UpdateStatus holder pass status to listeners. Each test installs
 * a fresh StatusHolder so listeners and found updates from other tests are gone. Found updates are
 * kept through the start of an update and cleared once it finishes. Every registered listener is
 * told, even one that unregisters while it is being told.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
// the layer needs no app start; the plain Application keeps the app's own start out of it
@Config(application = android.app.Application.class)
public class UpdateManagerTest {

    /** Found updates reach the listeners, a start keeps them, the finished task clears them. */
    @Test
    public void statusFlowsThroughHolderToListeners() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A fresh holder drops listeners and infos left by earlier tests.
        UpdateStatus.holder = new UpdateStatus.StatusHolder();
        final List<UpdateStatus> seen = new ArrayList<>();
        UpdateStatus.getHolder().register((c, status) -> seen.add(status));

        UpdateInfo info = new UpdateInfo();
        info.name = "412";
        UpdateStatus.getHolder().setAvailableUpdates(ctx, Collections.singletonList(info),
                UpdateStatus.FOUND_REMOTE_APPS);
        assertSame(info, UpdateStatus.getFirstInfo());

        // Starting the system update leaves the current status at FOUND_REMOTE_APPS and adds
        // nothing to seen.
        UpdateManager.getInstance().startUpdate(ctx, null, UpdateManager.SYSTEM_UPDATE);
        assertEquals(UpdateStatus.FOUND_REMOTE_APPS, UpdateStatus.getCurrent());

        // INSTALL_SUCCESS clears the found infos and is the second status the listener sees.
        UpdateManager.getInstance().finishUpdate(ctx, UpdateStatus.INSTALL_SUCCESS, null);
        assertFalse(UpdateStatus.hasInfos());
        assertEquals(Arrays.asList(UpdateStatus.FOUND_REMOTE_APPS, UpdateStatus.INSTALL_SUCCESS), seen);
    }

    /** A listener may leave while it is told, as the check screen does when it opens the update. */
    @Test
    public void listenersLeavingWhileToldAreAllTold() {
        UpdateStatus.holder = new UpdateStatus.StatusHolder();
        final List<UpdateStatus> seen = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            UpdateStatus.getHolder().register(new UpdateStatus.StatusListener() {
                @Override
                public void onStatusChanged(Context context, UpdateStatus status) {
                    seen.add(status);
                    // Unregistering during the callback must not stop the second listener from
                    // being told.
                    UpdateStatus.getHolder().unregister(this);
                }
            });
        }

        UpdateManager.getInstance().setStatus(RuntimeEnvironment.getApplication(), UpdateStatus.CHECKING, null);

        assertEquals(Arrays.asList(UpdateStatus.CHECKING, UpdateStatus.CHECKING), seen);
        // Both listeners removed themselves, so the list ends empty.
        assertTrue(UpdateStatus.getHolder().listeners.isEmpty());
    }
}
