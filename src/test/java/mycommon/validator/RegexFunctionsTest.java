/*
 * Tests RegexFunctions.validateState on States objects built in each test. Each call writes
 * warnings to out[0], errors to out[1], and the paths of referenced files that were found to
 * refs[0]. The same arrays are reused across calls within a test, and an empty string after a
 * later call shows that each call overwrites earlier results. Each test checks the messages for
 * one area: field syntax, cleavage sites, modification lines, file references, Bruker TIMS input
 * and the inclusion filter.
 */
package mycommon.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import brataza.States;
import brataza.TempSettings;

class RegexFunctionsTest extends TempSettings {

	/**
	 * Shared by every call in a test; a later validateState call must replace, not append to, what
	 * an earlier call left here.
	 */
	private final String[] out = new String[2];
	private final String[] refs = new String[1];

	/**
	 * Sets only the two file names and leaves every other field at its default, which the first
	 * test shows passes with no messages.
	 */
	private States namedStates() {

		States s = new States();
		s.msfiles = "/data/run 1.mgf";
		// A Windows path with a drive colon and backslashes, and a name with a space on the line
		// above, are both accepted.
		s.dbfiles = "C:\\data\\human.fasta";
		return s;
	}

	@Test
	void defaultsWithFileNamesAreValid() {

		RegexFunctions.validateState(namedStates(), out, refs);
		assertEquals("", out[0]);
		assertEquals("", out[1]);
		assertEquals("", refs[0]);
	}

	@Test
	void eachBadFieldIsReported() {

		States s = new States();
		s.digest_letters = "KR;P";
		s.maximum_missed_cleavages = "31";
		s.wildcard_residues = "mk";
		s.apply_charges_text = "2;3";
		s.combyne_min_score = "high";
		// A minimum of 100 alone triggers the must-be-greater message, so the default maximum is
		// not above 100.
		s.wildcard_min_mass = "100";
		s.msfiles = "run%1.mgf";
		RegexFunctions.validateState(s, out, refs);

		assertTrue(out[1].contains("Cleavage site(s) input KR;P must be letters only.\n"));
		assertTrue(out[1].contains("Missed cleavages input 31 must be"));
		assertTrue(out[1].contains("Restrict to residues input mk must"));
		assertTrue(out[1].contains("Charge states input 2;3 must be"));
		assertTrue(out[1].contains("Manual score cut input high must be"));
		assertTrue(out[1].contains("Maximum wildcard search mass must be greater"));
		assertTrue(out[1].contains("Mass spectra filname run%1.mgf contains unallowed"));
		assertTrue(out[1].contains("Protein database filename  contains unallowed"));

		// A wildcard mass that is no whole number is reported, and the later checks still run.
		s.wildcard_max_mass = "100.5";
		RegexFunctions.validateState(s, out, refs);
		assertTrue(out[1].contains("max wildcard search mass = 100.5. Wildcard search masses must be whole numbers.\n"));
		assertTrue(out[1].contains("Mass spectra filname run%1.mgf contains unallowed"));
	}

	@Test
	void cleavageSitesFollowTheCutterType() {

		States s = namedStates();
		// With this cutter type, two residue groups separated by ';' are required, and one group
		// alone is an error.
		s.digest_cutter_type = States.DIGEST_CUTTER_TYPE_CN_TERMINAL;
		s.digest_letters = "KR;P";
		s.maximum_missed_cleavages = "-1";
		// Signs, spaces and a negative charge are all accepted, as is -1 missed cleavages.
		s.apply_charges_text = "+2, 3,-1";
		RegexFunctions.validateState(s, out, refs);
		assertEquals("", out[1]);

		s.digest_letters = "KR";
		RegexFunctions.validateState(s, out, refs);
		assertTrue(out[1].startsWith("Cleavage site(s) input KR must have two residues separated by a ';'"));
	}

	@Test
	void eachKindOfModificationLineIsClassified() {

		States s = namedStates();
		// A blank line, a '%' comment, a po_ parameter and the well-formed rules produce nothing;
		// only the bracket form warns and the unseparated form fails.
		s.mod_text = String.join("\n", "", "  % a comment", "po_NumberMonosReturn=5",
				"Oxidation / +15.994915 @ M | common2", "Carbamidomethyl / +57.021464 @ C | fixed",
				"HexNAc(1)Hex(2) @ NGlycan | common1 % glycan", "Acetyl / +42.010565 @ Protein N-term | rare1",
				"M [+15.995], common2", "Oxidation +15.99 M common2");
		s.glycan_text = "Acetyl / +42.010565 @ Protein N-term M | fixed";
		RegexFunctions.validateState(s, out, refs);

		assertEquals("Modification rule: M [+15.995], common2 is in an obsolete format. "
				+ "Please consider using the new modification syntax.", out[0]);
		assertEquals("Modification rule: Oxidation +15.99 M common2 is incorrectly formatted.\n"
				+ "Modification rule: Acetyl / +42.010565 @ Protein N-term M | fixed is not valid. "
				+ "We suggest changing the fine modification from 'fixed' to 'rare' or 'common.'\n", out[1]);
	}

	@Test
	void referencedFilesAreFoundOrReported() throws IOException {

		Path glycans = Files.writeString(dir.resolve("glycans.txt"), "HexNAc(2)Hex(5)\n");
		Path missing = dir.resolve("missing.txt");
		States s = namedStates();
		// The second reference has a space before ']' and names a missing file; the third reuses
		// the first file.
		s.glycan_text = "Glycans / [file://" + glycans + "] @ NGlycan | common1\n"
				+ "[file://" + missing + " ] @ NGlycan | rare1\n"
				+ "Again / [file://" + glycans + "] @ OGlycan | rare1";
		RegexFunctions.validateState(s, out, refs);

		// Found paths are joined by newlines in order, so a file referenced twice appears twice.
		assertEquals(glycans + "\n" + glycans, refs[0]);
		assertEquals("The given file: " + missing + " was not found\n", out[1]);
	}

	@Test
	void brukerTimsDataGetsTheRecommendedParameters() throws IOException {

		// A folder ending in .d that holds analysis.tdf is treated as TIMS data.
		Path tims = Files.createDirectories(dir.resolve("sample.d"));
		Files.createFile(tims.resolve("analysis.tdf"));
		States s = namedStates();
		s.msfiles = tims.toString();
		s.mod_text = "po_NumberMonosReturn=5";
		RegexFunctions.validateState(s, out, refs);
		assertEquals("For Bruker TIMS data, we recommend using the following parameters\n"
				+ "in the Modifications custom  text field:\npo_HybridPrecursor=1\npo_NumberMonosReturn=5", out[0]);

		s.mod_text = "po_HybridPrecursor=1\npo_NumberMonosReturn=5";
		RegexFunctions.validateState(s, out, refs);
		assertEquals("", out[0]);

		// Only calculated precursor assignments need them.
		s.mod_text = "";
		s.precursor_assignments = States.PRECURSOR_ASSIGNMENTS_PROVIDED;
		RegexFunctions.validateState(s, out, refs);
		assertEquals("", out[0]);
	}

	@Test
	void inclusionFilterNeedsOrderedPairs() throws IOException {

		States s = namedStates();
		// Entries are separated by ';' and each has four comma-separated fields; an entry may
		// leave either pair blank.
		s.inclusionFilterData.fromString("400,500,,;,,10,20;400,500,10,20");
		RegexFunctions.validateState(s, out, refs);
		assertEquals("", out[1]);

		// A reversed pair, a pair with only one bound, and an entry with all fields blank are each
		// rejected; bad is the assertion message that names the failing input.
		for (String bad : new String[] {"500,400,,", ",,20,10", "400,,,", "400,500,10,", ",,,"}) {
			s.inclusionFilterData.fromString(bad);
			RegexFunctions.validateState(s, out, refs);
			assertTrue(out[1].startsWith("Inclusion list filter must define both"), bad);
		}
	}
}
