package app.firmware;

import app.update.UpdateInfo;

import java.util.Comparator;

/**
 * Orders packages by name, with the updater package last
 */
public final class PackageOrderComparator implements Comparator {

	/**
	 * Raw Comparator; both arguments must be UpdateInfo or the casts throw ClassCastException.
	 */
	@Override
	public int compare(Object lhsObj, Object rhsObj) {
		UpdateInfo lhs = (UpdateInfo) lhsObj;
		UpdateInfo rhs = (UpdateInfo) rhsObj;
		// Substring test, so any description containing this text counts as the updater.
		boolean lhsIsUpdater = lhs.description.contains("prodigiupdater");
		boolean rhsIsUpdater = rhs.description.contains("prodigiupdater");
		if (lhsIsUpdater != rhsIsUpdater) {
			// the updater sorts after every other package
			return lhsIsUpdater ? 1 : -1;
		} else {
			// Plain String order, case-sensitive, so "Zeta" sorts before "alpha".
			return lhs.description.compareTo(rhs.description);
		}
	}
}
