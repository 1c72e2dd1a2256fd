/*
 * Base class for tests: JUnit runs an inherited @BeforeEach method before every test in each
 * subclass.
 */
package brataza;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Points the settings and bin folders at a temporary folder for each test, and resets the run's
 * global values.
 */
public abstract class TempSettings {

	@TempDir
	protected Path dir;

	@BeforeEach
	protected void pointSettingsAtTempFolder() {

		System.setProperty("brataza.settings", dir.resolve("settings").toString());
		System.setProperty("brataza.bin", dir.resolve("bin").toString());
		// Cleared rather than set, so each test starts with both options absent unless it sets
		// them itself.
		System.clearProperty("brataza.qtc_for_all");
		System.clearProperty("brataza.qtc_for_bruker_baf");
		Brataza.fastaSize = 1000;
		Brataza.activation_name = "";
	}

	/**
	 * Gives a built command line's arguments as a list that tests can compare with assertEquals.
	 */
	protected static List<String> args(CommandLine cmdLine) {

		return Arrays.asList(cmdLine.getArguments());
	}
}
