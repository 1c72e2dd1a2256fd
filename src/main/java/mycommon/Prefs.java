/*
 * Keeps string settings in memory, loaded once from a properties file, and rewrites the whole file
 * on each put.
 */
package mycommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's small persistent settings store: a properties file, written at once on every
 * put. A missing file is an empty store.
 */
public class Prefs {

	private final File file;
	private final Properties values = new Properties();

	public Prefs(String fileName) {

		this.file = new File(fileName);

		// A missing file leaves the store empty. A read error is printed, and the store keeps
		// whatever was loaded before the error.
		if (this.file.exists()) {
			try (InputStream stream = new FileInputStream(this.file)) {
				this.values.load(stream);
			} catch (IOException e) {
				System.err.println(e.getMessage());
			}
		}
	}

	public String get(String key, String def) {

		return this.values.getProperty(key, def);
	}

	public void put(String key, String value) {

		this.values.setProperty(key, value);

		// The parent folders are created so the first put into a new folder succeeds.
		// getAbsoluteFile is needed because a bare relative name has no parent.
		this.file.getAbsoluteFile().getParentFile().mkdirs();

		try (OutputStream stream = new FileOutputStream(this.file)) {
			this.values.store(stream, null);
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
}
