/*
 * Checks the text that States writes for the search rules, the chunk rules, the MS filter rules
 * and the user summary. The tests cover charge modes, tolerance units, dual fragment types,
 * quick-reject switching, and recalibration tied to the spectra file name. Most assertions look
 * for whole lines with their exact "key = value" spacing.
 */
package brataza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class StatesRulesTest extends TempSettings {

	/**
	 * The coefficients section comes first, so a search for the data file tag must not stop at
	 * the coefficients' tag that begins with the same name.
	 */
	private static String recalCoeffs(String dataFile) {

		// The fragment coefficient tag carries a type attribute, so the attribute form of the
		// section search is exercised too.
		return "<recal_coeffs>\n<MSMS_data_file_coeffs>\n<model>7_05_apply</model>\n"
				+ "<precursor_coeff_m11>0.999983</precursor_coeff_m11>\n"
				+ "<fragment_coeff_m00 type=\"array\">_   -1.30228e-08 </fragment_coeff_m00>\n"
				+ "</MSMS_data_file_coeffs>\n<MSMS_data_file>" + dataFile + "</MSMS_data_file>\n</recal_coeffs>";
	}

	@Test
	void makeRuleWritesTheSearchSettings() throws IOException {

		States s = new States();
		s.mod_text = "Oxidation / +15.994915 @ M | common2";
		s.inclusionFilterData.fromString("400,500,,");
		String rule = s.makeRule();

		// The three charge keys are always expected first and in this order. With the defaults,
		// machine type 2 gives charges 1,2,3.
		assertTrue(rule.startsWith("charges_when_empty = 1,2,3\ncharges_replacement_all = \npsepc_charges = \n"));
		assertTrue(rule.contains("machine_type = 2\n"));
		assertTrue(rule.contains("parent_mz_tolerance = 0.01\nparent_tolerance_type = 2\n"));
		assertTrue(rule.contains("fragment_mz_tolerance = 0.02\nfragment_tolerance_type = 2\n"));
		assertTrue(rule.contains("quick_reject_percent = 95\n"));
		assertTrue(rule.contains("combyne_min_score = -1.000123\n"));
		assertTrue(rule.contains("inclusion_filter = 400,500,,\n"));
		assertTrue(rule.contains("%mod_text:\nOxidation / +15.994915 @ M | common2\n%glycan_text:\n"));
		// Left out by default are the quick-reject switch, which appears only for a small
		// database, recalibration, which appears only for a matching file, and the disulfide text
		// section.
		assertFalse(rule.contains("do_quick_rejects"));
		assertFalse(rule.contains("recal_option"));
		assertFalse(rule.contains("%disulfide_text:"));
	}

	@Test
	void chargeModesFillTheirOwnKeys() {

		States s = new States();
		s.apply_charges_index = "0";
		s.apply_charges_text = " 2,3 ";
		// Mode 0 is expected to write the trimmed text into both the when-empty and replace-all
		// keys. Mode 2 writes it only into psepc_charges.
		assertTrue(s.makeRule().startsWith("charges_when_empty = 2,3\ncharges_replacement_all = 2,3\npsepc_charges = \n"));

		s.apply_charges_index = "2";
		assertTrue(s.makeRule().startsWith("charges_when_empty = \ncharges_replacement_all = \npsepc_charges = 2,3\n"));

		// No charges given: the machine type's default list.
		s.apply_charges_index = "1";
		s.apply_charges_text = "";
		s.machine_type = "3";
		// Machine type 3 is expected to default to 2,3,4. An index that is not a mode drops the
		// charge keys.
		assertTrue(s.makeRule().startsWith("charges_when_empty = 2,3,4\ncharges_replacement_all = \npsepc_charges = \n"));

		s.apply_charges_index = "x";
		assertFalse(s.makeRule().contains("charges_when_empty"));
	}

	@Test
	void dualFragmentModesWriteTwoTolerances() {

		States s = new States();
		s.machine_type = "9";
		s.fragment_unit2 = "1";
		s.fragment_mass_error2 = "0.5";
		String rule = s.makeRule();
		// Machine type 9 is expected to be written as 8 with two fragment tolerances. The second
		// is in Da because fragment_unit2 is "1".
		assertTrue(rule.contains("machine_type = 8\n"));
		assertTrue(rule.contains("fragment_tolerance_cid = 20 ppm\nfragment_tolerance_etd_ecd = 0.5 Da\n"));

		s.machine_type = "11";
		assertTrue(s.makeRule().contains("fragment_tolerance_qtof_hcd = 20 ppm\nfragment_tolerance_ethcd = 0.5 Da\n"));
	}

	@Test
	void daltonAndHardPpmTolerances() {

		States s = new States();
		s.precursor_unit = States.UNIT_DALTON;
		s.precursor_mass_error = "0.5";
		s.fragment_ppm_hardcut = "1";
		String rule = s.makeRule();
		// The Dalton unit gives tolerance type 0, and a hard ppm cut gives fragment type 1 instead
		// of 2.
		assertTrue(rule.contains("parent_mz_tolerance = 0.5\nparent_tolerance_type = 0\n"));
		assertTrue(rule.contains("fragment_mz_tolerance = 0.02\nfragment_tolerance_type = 1\n"));
	}

	@Test
	void smallDatabaseTurnsQuickRejectsOff() {

		// fastaSize is static, so this value also holds for States built later in the same run.
		Brataza.fastaSize = 5;
		assertTrue(new States().makeRule().startsWith("do_quick_rejects = 0\n"));
		assertTrue(new States().makeRuleUserFriendlyStr("5.0").contains("do_quick_rejects = 0\n"));
	}

	@Test
	void recalibrationIsWrittenOnlyForItsOwnSpectraFile() {

		States s = new States();
		s.msfiles = "/data/run1.mgf";
		s.recal_option = "3";
		s.recal_coeffs = recalCoeffs("C:\\instrument\\run1.mgf");
		String rule = s.makeRule();
		// The recalibration file is a Windows path and the spectra file a Unix one, and they match
		// by name alone. The written coefficients begin with the coefficients section's content.
		assertTrue(rule.contains("recal_option = 3\nrecal_coeffs = <model>7_05_apply</model>"));

		s.recal_coeffs = recalCoeffs("/data/run2.mgf");
		assertFalse(s.makeRule().contains("recal_option"));
		assertFalse(s.makeRuleUserFriendlyStr("5.0").contains("Recalibration"));
	}

	@Test
	void chunkRuleListsTheFragmentsOfTheMachineType() {

		States s = new States();
		s.machine_type = "8";
		s.combyne_extra_params = " extra = 1 ";
		// For machine type 8 the allowed fragments are hcd,etd. The extra parameters are expected
		// trimmed and appended after a blank line.
		assertEquals("min_chunk_size = 500\nmax_chunk_size = 2000\ncores = 4\nchunk_by_type = 0\n"
				+ "fragments_allowed_list = hcd,etd\ncommon_modifications_max = 2\nrare_modifications_max = 1\n"
				+ "\nextra = 1\n", s.makeChunkRule(4));
	}

	@Test
	void friendlySummaryShowsRecalibrationAndRegistration() {

		Brataza.activation_name = " Example Lab ";
		States s = new States();
		s.msfiles = "/data/run1.mgf";
		s.recal_option = "3";
		s.recal_coeffs = recalCoeffs("/instrument/run1.mgf");
		String summary = s.makeRuleUserFriendlyStr("Version 5.0");

		assertTrue(summary.contains("Fragmentation type = QTOF / HCD\n"));
		assertTrue(summary.contains("Charges applied to charge-unassigned spectra:= 1,2,3\n"));
		assertTrue(summary.contains("Recalibration option = Recalibrate fragments and precursor\n"));
		assertTrue(summary.contains("Precursor recalibration coefficient m11 = 0.999983\n"));
		assertTrue(summary.contains("Fragment recalibration coefficient m00 = _   -1.30228e-08\n"));
		// The registration name is expected trimmed, and the summary is expected to end with it.
		assertTrue(summary.endsWith("Product Version = Version 5.0\nRegistered to = Example Lab\n"));
	}

	@Test
	void filterMsRuleHoldsTheModAndExtraTexts() {

		States s = new States();
		s.mod_text = "po_HybridPrecursor=1";
		s.extra_text = "x = 2";
		// The MS filter rule is expected to hold only the mod and extra text sections, each under
		// its own header.
		assertEquals("%mod_text:\npo_HybridPrecursor=1\n%extra_text:\nx = 2\n", s.makeFilterMsRule());
	}
}
