/*
 * Maps settings held in system properties to file and executable paths, and offers number, version
 * and path-quoting helpers. Every getter reads its property on each call, so a property set during
 * a run changes the paths returned afterwards.
 */
package brataza;

import java.io.File;

import mycommon.Utils;

/**
 * The program's settings and helpers. Settings are Java system properties, so a run points them
 * at its own machine: brataza.settings (folder of the parameter files, default
 * "<user.home>/.brataza"), brataza.bin (folder of the external executables, default "bin" under
 * the working folder), brataza.qtc_for_all and brataza.qtc_for_bruker_baf (default false).
 */
public class MyUtils {

	/**
	 * The trimmed text as an int, or def for null or anything that is not a whole number.
	 */
	public static int toIntegerUnsafe(String s, int def) {

		if (s == null) {
			return def;
		}

		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Compares dotted versions part by part as numbers, a missing part counting as 0, so "1.3.0"
	 * is before "1.4" and "1.4" equals "1.4.0".
	 */
	public static int compareVersionStrings(String a, String b) {

		// The dot is escaped because split takes a regular expression. A part that is not a number
		// counts as 0, so "1.x" equals "1.0".
		String[] partsA = a.trim().split("\\.");
		String[] partsB = b.trim().split("\\.");

		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {

			int valueA = i < partsA.length ? toIntegerUnsafe(partsA[i], 0) : 0;
			int valueB = i < partsB.length ? toIntegerUnsafe(partsB[i], 0) : 0;

			if (valueA != valueB) {
				return Integer.compare(valueA, valueB);
			}
		}

		return 0;
	}

	private static String getSettingsFolder() {

		// Without the property, the folder is ".brataza" in the user's home folder.
		return System.getProperty("brataza.settings", System.getProperty("user.home") + File.separator + ".brataza");
	}

	public static String getDefaultByparmsFile() {

		return new File(getSettingsFolder(), "default.byparms").getPath();
	}

	public static String getAutosaveByparamsFilePath() {

		return new File(getSettingsFolder(), "autosave.byparms").getPath();
	}

	/**
	 * The executable's path in the bin folder, with ".exe" on Windows.
	 */
	private static String getBin(String name) {

		// getAbsolutePath resolves a relative folder, such as the default "bin", against the
		// working folder.
		String folder = System.getProperty("brataza.bin", "bin");

		if (Utils.isWindows()) {
			name += ".exe";
		}

		return new File(folder, name).getAbsolutePath();
	}

	public static String getBratazaBin() {
		return getBin("brataza");
	}

	public static String getCombyneBin() {
		return getBin("combyne");
	}

	public static String getChunkerBin() {
		return getBin("chunker");
	}

	public static String getSqueezeBin() {
		return getBin("squeeze");
	}

	public static String getProcessorBin() {
		return getBin("processor");
	}

	public static String getMsconvertBin() {
		return getBin("msconvert");
	}

	public static String getPmiMsconvertBin() {
		return getBin("pmi_msconvert");
	}

	public static String getWatersReaderBin() {
		return getBin("waters_reader");
	}

	public static boolean hasExecutableFile(String path) {

		File f = new File(path);

		// Both tests must hold. A file that exists but lacks the execute permission counts as
		// absent.
		return f.isFile() && f.canExecute();
	}

	/**
	 * On Windows a path holding a space is wrapped in double quotes, unless it already is.
	 * Elsewhere the path is returned as is, since commons-exec keeps an argument with spaces
	 * whole.
	 */
	public static String escapeFilesystemPath(String path) {

		// "C:\Program Files\a.exe" becomes "\"C:\Program Files\a.exe\"". An already quoted path is
		// left alone, so applying this twice does not double the quotes.
		if (Utils.isWindows() && path.contains(" ") && !(path.startsWith("\"") && path.endsWith("\""))) {
			return "\"" + path + "\"";
		}

		return path;
	}

	public static boolean useQtcConverterForAll() {

		// Boolean.getBoolean is true only when the property equals "true", ignoring case. An unset
		// property gives false.
		return Boolean.getBoolean("brataza.qtc_for_all");
	}

	public static boolean useQtcConverterForBrukerBaf() {

		return Boolean.getBoolean("brataza.qtc_for_bruker_baf");
	}
}
