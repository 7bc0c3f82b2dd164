/*
 * Lists the outcomes an update check can report, one constant each.
 */
package app.update.status;

public enum UpdateResult {
    SYSTEM_UP_TO_DATE,
    PANIC_FILE_EXISTS,
    UPDATE_AVAILABLE,
    LOCAL_PACKAGE_FOUND,
    REMOTE_APPCAST_MISSING,
    FILE_SYSTEM_ERROR,
    APPCAST_DOWNLOADED
}
