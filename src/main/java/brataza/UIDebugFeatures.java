/*
 * Stores trimmed, non-blank feature names in a set, so a lookup by exact name tells whether a
 * debug feature is on.
 */
package brataza;

import java.util.HashSet;
import java.util.Set;

/**
 * The debug features named in features_text.
 */
public class UIDebugFeatures {

	private final Set<String> features = new HashSet<String>();

	/**
	 * Keeps each non-blank name, trimmed.
	 */
	public void importFeatures(String[] names) {

		for (String name : names) {
			if (name.trim().length() > 0) {
				this.features.add(name.trim());
			}
		}
	}

	public boolean hasFeature(String name) {

		return this.features.contains(name);
	}
}
