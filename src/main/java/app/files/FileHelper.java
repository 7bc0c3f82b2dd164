/*
 * Declares an empty final class with no members.
 */
package app.files;

public final class FileHelper {
}
