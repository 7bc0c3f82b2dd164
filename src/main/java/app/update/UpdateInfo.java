/*
 * Describes one update file as a serializable object, combining its location, checksum, signature
 * and download details with the name and locale inherited from LocaleKey. Identity rests on name,
 * filename, md5, isLocal, locale and path, which equals and hashCode read in the same order, so
 * equal objects hash alike. The signature, releaseNotes, downloadUrl, fileSize and description
 * fields affect neither method.
 */
package app.update;

import java.io.File;
import java.io.Serializable;

@SuppressWarnings("serial")
public class UpdateInfo extends LocaleKey implements Serializable {

    // Filesystem path
    public String path;

    // Filesystem filename
    public String filename;

    public String signature;

    // md5 checksum
    public String md5;

    // Is local or should be downloaded ?
    public boolean isLocal;

    public String releaseNotes;

    public String downloadUrl;

    public long fileSize = 0L;

    public String description = "";

    /**
     * Joins path and filename with the platform separator; a null path yields a File of the bare
     * filename.
     */
    public File getFile() {
        return new File(path, filename);
    }

    /**
     * Plain concatenation with no separator, so path must already end with one: "/data/" and
     * "u.zip" give "/data/u.zip", but "/data" gives "/datau.zip".
     */
    public String getFullPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(filename);
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals an UpdateInfo.
        if (UpdateInfo.class != obj.getClass()) {
            return false;
        }

        UpdateInfo other = (UpdateInfo) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }

        if (filename == null) {
            if (other.filename != null) {
                return false;
            }
        } else if (!filename.equals(other.filename)) {
            return false;
        }

        if (md5 == null) {
            if (other.md5 != null) {
                return false;
            }
        } else if (!md5.equals(other.md5)) {
            return false;
        }

        if (isLocal != other.isLocal) {
            return false;
        }

        if (locale == null) {
            if (other.locale != null) {
                return false;
            }
        } else if (!locale.equals(other.locale)) {
            return false;
        }

        if (path == null) {
            if (other.path != null) {
                return false;
            }
        } else if (!path.equals(other.path)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((filename == null) ? 0 : filename.hashCode());
        result = prime * result + ((md5 == null) ? 0 : md5.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isLocal ? 1231 : 1237);
        result = prime * result + ((locale == null) ? 0 : locale.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the inherited name under the label buildNumber and leaves out md5, locale and the
        // download fields.
        return new StringBuilder()
                .append("UpdateInfo{filename=\'")
                .append(filename)
                .append('\'')
                .append(", buildNumber=\'")
                .append(name)
                .append('\'')
                .append(", path=\'")
                .append(path)
                .append('\'')
                .append(", isLocal=")
                .append(isLocal)
                .append('}').toString();
    }

}
