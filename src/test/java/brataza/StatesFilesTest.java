/*
 * Checks how States reads and writes its parameters. The tests cover the default file, saved
 * files, partial files with given defaults, text and preferences stores, autosave, migration of
 * files without a version, listings, required-file messages and debug texts. Each round trip is
 * judged by comparing write_to_property of the written and the read States.
 */
package brataza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import mycommon.Prefs;

class StatesFilesTest extends TempSettings {

	/**
	 * A States with a value changed in every kind of field, the inclusion filter included.
	 */
	private static States changedStates() throws IOException {

		States s = new States();
		s.msfiles = "/data/run 1.mgf";
		s.dbfiles = "/data/human.fasta";
		s.machine_type = "9";
		s.wildcard_delta = "5";
		s.mod_text = "Oxidation / +15.994915 @ M | common2\n% second line";
		s.apply_charges_index = "0";
		s.apply_charges_text = "2,3";
		s.recal_option = "3";
		// The values cover a spectra path with a space, a two-line text and a non-integer filter
		// bound, so the round trips test escaping and multi-line values.
		s.inclusionFilterData.fromString("400,500,,;,,10.5,20");
		return s;
	}

	@Test
	void newStatesOverlaysTheDefaultFileOnTheDefaults() throws IOException {

		// Before any default file exists, the built-in value applies.
		assertEquals("RK", new States().digest_letters);

		Path defaultFile = Path.of(MyUtils.getDefaultByparmsFile());
		Files.createDirectories(defaultFile.getParent());
		// The file holds lower-case "de", and "DE" is expected, so loading upper-cases the
		// letters. machine_type is absent from the file and keeps its built-in "2".
		Files.writeString(defaultFile, "PARAMETER_VERSION=1.4.0\nDigestLetters=de\n");

		States s = new States();
		assertEquals("DE", s.digest_letters);
		assertEquals("2", s.machine_type);
	}

	@Test
	void savedFileLoadsBackEveryValue() throws IOException {

		States saved = changedStates();
		// The folders a/b do not exist yet, so save is expected to create them.
		String file = dir.resolve("a/b/params.byparms").toString();
		saved.save(file, "Version 5.0");

		States loaded = new States();
		loaded.load(file);
		assertEquals(saved.write_to_property(), loaded.write_to_property());
		assertTrue(loaded.makeRule().contains("wild_card_delta = 5\n"));
		assertTrue(loaded.makeRule().contains("inclusion_filter = 400,500,,;,,10.5,20\n"));
		// The product text is expected as a '#' comment line in the file.
		assertTrue(Files.readString(Path.of(file)).contains("#Version 5.0"));
	}

	@Test
	void keysMissingFromTheFileComeFromTheGivenDefaults() throws IOException {

		Path file = dir.resolve("part.byparms");
		Files.writeString(file, "PARAMETER_VERSION=1.4.0\nDigestLetters=K\n");
		States d = new States();
		d.quick_reject = "50";

		States s = new States();
		// Keys absent from the file are expected to take the values of d, not the built-in
		// defaults.
		s.load(file.toString(), d);
		assertEquals("K", s.digest_letters);
		assertEquals("50", s.quick_reject);
	}

	@Test
	void malformedInclusionFilterLoadsAsNoItems() throws IOException {

		States s = new States();
		// The filter starts with an item whose begin is after its end. A non-number on load leaves
		// no items, and makeRule then omits the key. Too few values gives no items as well.
		s.inclusionFilterData.fromString("500,400,,");
		s.loadFromString("inclusion_filter=400,500,x,\n", false);
		assertEquals(0, s.inclusionFilterData.getItems().length);
		assertFalse(s.makeRule().contains("inclusion_filter"));

		s.loadFromString("inclusion_filter=400,500\n", false);
		assertEquals(0, s.inclusionFilterData.getItems().length);
	}

	@Test
	void oldFileWithoutVersionIsMigrated() throws IOException {

		Path old = dir.resolve("old.byparms");
		// Without PARAMETER_VERSION the file is migrated. Machine type 5 is expected to become 8,
		// AllCharges=1 to become charge index "2", and charges_to_apply to fill the empty
		// apply_charges_text. The version is then set to current.
		Files.writeString(old, "machine_type=5\nAllCharges=1\ncharges_to_apply=2,3\napply_charges_text=\n");
		States s = new States();
		s.load(old.toString());
		assertEquals("8", s.machine_type);
		assertEquals("2", s.apply_charges_index);
		assertEquals("2,3", s.apply_charges_text);
		assertEquals("1.4.0", s.currentVersion);

		// Below 5 nothing shifts, and a file of the current version is never shifted.
		Files.writeString(old, "machine_type=4\n");
		s.load(old.toString());
		assertEquals("4", s.machine_type);
		Files.writeString(old, "PARAMETER_VERSION=1.4.0\nmachine_type=5\n");
		s.load(old.toString());
		assertEquals("5", s.machine_type);
	}

	@Test
	void textReplacesOrAppendsToTheListAndTextFields() throws IOException {

		States saved = changedStates();
		String text = saved.saveToString("Version 5.0");

		States replaced = new States();
		replaced.loadFromString(text, false);
		assertEquals(saved.write_to_property(), replaced.write_to_property());

		States appended = new States();
		appended.mod_text = "Deamidated / +0.984016 @ N | rare1\n";
		// In append mode, mod_text is expected to keep its text and append the loaded one, and
		// msfiles to be replaced. machine_type and wildcard_delta are expected to keep this
		// States' values.
		appended.loadFromString(text, true);
		assertEquals("Deamidated / +0.984016 @ N | rare1\n" + saved.mod_text, appended.mod_text);
		assertEquals("/data/run 1.mgf", appended.msfiles);
		assertEquals("2", appended.machine_type);
		assertEquals("0", appended.wildcard_delta);
	}

	@Test
	void prefsKeepTheParametersAcrossStores() throws IOException {

		String prefsFile = dir.resolve("prefs/user.properties").toString();
		States saved = changedStates();
		// The second Prefs reads the file the first one wrote, so this checks the stored form, not
		// the memory.
		saved.saveToPrefs(new Prefs(prefsFile), "Version 5.0");

		States loaded = new States();
		loaded.loadFromPrefs(new Prefs(prefsFile));
		assertEquals(saved.write_to_property(), loaded.write_to_property());

		// An empty preference leaves the values alone.
		loaded.loadFromPrefs(new Prefs(dir.resolve("empty.properties").toString()));
		assertEquals("9", loaded.machine_type);
	}

	@Test
	void autosaveIsWrittenFoundAndLoaded() throws IOException {

		States s = new States();
		assertFalse(s.isAutosaveExist());
		s.loadAutosave();
		assertEquals("0", s.wildcard_delta);

		// A different States writes the autosave. s finds it because its path comes from the
		// settings folder alone.
		changedStates().saveAutosave("Version 5.0");
		assertTrue(s.isAutosaveExist());
		s.loadAutosave();
		assertEquals("5", s.wildcard_delta);
		assertEquals("9", s.machine_type);
	}

	@Test
	void listingsShowEveryStoredKey() throws IOException {

		States s = changedStates();
		String listing = s.toString();
		for (String key : s.write_to_property().stringPropertyNames()) {
			assertTrue(listing.contains(key + "="), key);
		}
		assertTrue(listing.contains("wildcard_delta=5\n"));
		// The HTML listing is expected to end each entry with "<br> " and a newline.
		assertTrue(s.toStringHTML().contains("wildcard_delta=5<br> \n"));
		assertTrue(s.toStringCallList().contains("wildcard_delta=5"));
	}

	@Test
	void requiredFilesAreReported() {

		States s = new States();
		// Each message ends with a space, except the last when both are joined.
		assertEquals("Missing spectra file. Missing database file.", s.validArguments());
		assertEquals("Missing spectra file. ", s.validSpectraFile());

		s.msfiles = "run.mgf";
		s.dbfiles = "db.fasta";
		assertEquals("", s.validArguments());
		assertEquals("", s.validSpectraFile());
	}

	@Test
	void debugSettingsAreReadFromTheirTexts() {

		States s = new States();
		// Entries are separated by ';' or line breaks and values are trimmed, so "beta= 2 " gives
		// "2". An absent name gives null.
		s.debug_text = "alpha=1;beta= 2 \r\ngamma=3";
		assertEquals("2", s.getDebugText("beta"));
		assertEquals("3", s.getDebugText("gamma"));
		assertNull(s.getDebugText("delta"));

		// Names are trimmed and blank lines are dropped, so the empty name is never a feature.
		s.features_text = "first\r\n second \r\n\r\n";
		UIDebugFeatures features = s.getUIDebugFeatures();
		assertTrue(features.hasFeature("second"));
		assertFalse(features.hasFeature(""));
	}

	@Test
	void mainRunsAndEnds() {

		// With no arguments, main is expected to return without throwing.
		States.main(new String[0]);
	}
}
