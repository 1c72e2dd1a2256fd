/*
 * Offers string, path and file helpers: OS check, file names, joining, trimming, newline
 * normalising, copying, and extracting tagged sections. recalFilenameMatches is built from
 * findSection and getFileName.
 */
package mycommon;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Small string and file helpers shared by the parameter model and the validator.
 */
public class Utils {

	public static boolean isWindows() {

		// Without the os.name property the default "" applies, which counts as not Windows.
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	/**
	 * The name after the last '/' or '\', e.g. "C:\data\a.mgf" gives "a.mgf".
	 */
	public static String getFileName(String path) {

		// Both '/' and '\' count as separators on every system, so a Windows path from another
		// machine still gives its name on Linux.
		return FilenameUtils.getName(path);
	}

	/**
	 * An empty folder gives the name alone, not "/name".
	 */
	public static String join(String folder, String name) {

		if (folder.length() <= 0) {
			return name;
		}

		return new File(folder, name).getPath();
	}

	/**
	 * The first max characters of s, or s itself when it is not longer.
	 */
	public static String ShortenString(String s, int max) {

		if (s.length() <= max) {
			return s;
		}

		return s.substring(0, max);
	}

	public static boolean has(String text, String key) {

		return text.contains(key);
	}

	/**
	 * What follows the first c, trimmed, e.g. ("a = 5", '=') gives "5"; "" when there is no c.
	 */
	public static String post_key(String line, char c) {

		int index = line.indexOf(c);

		if (index < 0) {
			return "";
		}

		return line.substring(index + 1).trim();
	}

	public static String linuxNewline(String s) {

		// "\r\n" is replaced first so that it becomes one '\n'. Replacing '\r' first would leave
		// two newlines.
		return s.replace("\r\n", "\n").replace('\r', '\n');
	}

	public static StringWriter createStringWriter() {

		return new StringWriter();
	}

	/**
	 * False when to exists and overwrite is false, or when the copy fails.
	 */
	public static boolean copyFile(String from, String to, boolean overwrite) {

		File target = new File(to);

		// Files.copy fails on an existing target unless REPLACE_EXISTING is given, so that option
		// is what makes overwrite work.
		if (target.exists() && !overwrite) {
			return false;
		}

		try {
			Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * The trimmed text between "<name>" (or "<name attr...>") and "</name>"; "" when absent. The
	 * name must end at '>' or a space, so "<MSMS_data_file_coeffs>" is not a "MSMS_data_file" tag.
	 */
	public static String findSection(String text, String name) {

		// Group 1 holds the optional attributes and group 2 the content, so "<a x=1>v</a>" gives
		// "v". DOTALL lets the content span lines, and the lazy match ends at the first closing
		// tag.
		Pattern p = Pattern.compile("<" + Pattern.quote(name) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(name) + ">", Pattern.DOTALL);
		Matcher m = p.matcher(text);

		if (m.find()) {
			return m.group(2).trim();
		}

		return "";
	}

	/**
	 * True when the MSMS_data_file section of the recalibration text names a file with the same
	 * name as the spectra file, wherever either one lies.
	 */
	public static boolean recalFilenameMatches(String recalCoeffs, String spectraFile) {

		String recalFile = findSection(recalCoeffs, "MSMS_data_file");

		// With no section, the result is false even when the spectra name is empty too.
		if (recalFile.length() <= 0) {
			return false;
		}

		return getFileName(recalFile).equals(getFileName(spectraFile));
	}
}
