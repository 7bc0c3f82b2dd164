/*
 * Defines the two ways a source adds candidates to a shared list: from a remote appcast, or from a
 * local directory.
 */
package app.update.sources;

import app.update.UpdateInfo;

import com.tallavia.updateservice.appcast.Appcast;

import java.io.File;
import java.util.List;

public interface UpdateSource {
    void findUpdates(final List<UpdateInfo> updates, final Appcast appcast, final int deviceGroup, final String cardGroup);

    void scanLocalUpdates(final List<UpdateInfo> updates, final File directory);
}
