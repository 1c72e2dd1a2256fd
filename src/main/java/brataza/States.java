/*
 * Holds the settings of a search run as strings in public fields and turns them into parameter
 * files, rule texts for the search engine and command lines for external tools. The constructor
 * fills built-in defaults and then overlays a default parameter file. load, loadFromString and
 * loadFromPrefs route through read_from_property, which takes each key from a Properties set or
 * falls back to a defaults object, and then migrates older values. write_to_property is its
 * inverse and feeds save, saveToString, toString and the prefs store. The command builders read
 * the same fields plus workfolder and schema_version. getConvertFastaToSqliteCommandline sets
 * newFastaSqliteLocation, which getCombyneCommandline passes on for schema version 2.
 */
package brataza;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mycommon.Prefs;
import mycommon.Utils;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FilenameUtils;

/**
 * The object is mutable and shared by reference. Most values, including numbers and checkboxes,
 * are kept as strings and tested with String.matches, which compares against the whole string. So
 * "1" is on, while " 1" or "01" count as off.
 */
public class States {

	/**
	 * write_to_property always stores this constant under PARAMETER_VERSION, whatever
	 * currentVersion holds. A saved file therefore never asks for migration when it is loaded
	 * again.
	 */
	final static String STATE_VERSION = "1.4.0";
	/**
	 * loadProperties inserts this value when a file has no PARAMETER_VERSION key. Because "1.3.0"
	 * compares below "1.4.0", the machine_type shift in importOldVariablesToNewOnes then runs for
	 * such files.
	 */
	static final String OLD_STATE_VERSION = "1.3.0";
	
	/**
	 * Version of the values now held. read_from_property sets it from the loaded file,
	 * importOldVariablesToNewOnes compares it with "1.4.0" and raises it to "1.4.0" after
	 * migrating.
	 */
	public String currentVersion = STATE_VERSION;
	
	/**
	 * Treated as a single path by the file-type checks, getSqliteSpectraName and every command
	 * builder that passes it on.
	 */
	public String msfiles;
	public String dbfiles;
	/**
	 * allcharge_checkbox and charges_to_apply are read by read_from_property and used only by the
	 * charge migration. write_to_property writes neither of them, so after a save they keep only
	 * their in-memory values.
	 */
	public String allcharge_checkbox;
	public String charges_to_apply;
	/**
	 * Holds "0", "1" or "2", matching the APPLY_CHARGES_INDEX_* constants. makeRule and
	 * makeRuleUserFriendlyStr parse it with a fallback of -1, and any value outside 0 to 2 emits
	 * no charge rule.
	 */
	public String apply_charges_index;
	public String apply_charges_text;
	public String disulfide_checkbox;
	public String trisulfide_checkbox;
	public String dss_xlink_checkbox;
	public String custom_xlink_checkbox;
	public String disulfide_text;
	public String trisulfide_text;
	public String dss_xlink_text;
	public String custom_xlink_text;
	public String disulfide_protein_groups;
	public String xlink_details;
	public String xlink_decoys_checkbox;
	public String xlink_decoys_mass_offset;
	public String wildcard_search;
	public String digest_letters;
	public String digest_type;
	public String digest_cutter_type;
	public String debug_checkbox;
	public String debug_text;
	public String deisotoped_spectra_checkbox;
	public String n_glycan_checkbox;
	public String o_glycan_checkbox;
	public String outputfolder_text;
	public String precursor_mass_error;
	public String fragment_mass_error;
	public String fragment_mass_error2;
	public String skip_bad_spectra;
	public String off_by_one;
	public String quick_reject;
	public String quick_reject_wildcard;
	public String random_sample_size;
	public String common_max;
	public String rare_max;
	public String mod_text;
	public String glycan_text;
	public String extra_text;
	public String features_text;
	public String output_results;
	public String output_top_scores;
	public String output_report;
	public String wildcard_min_mass;
	public String wildcard_max_mass;
	public String wildcard_delta;
	public String wildcard_residues;
	/**
	 * Integer string that makeRule, makeChunkRule, isDualFragmentMode,
	 * getDefaultUnassignedChargeList and importOldVariablesToNewOnes parse with Integer.parseInt.
	 * A non-numeric value therefore throws NumberFormatException there. Values 0 to 7 are the
	 * FRAGMENTATION_TYPE_* modes, and 8 to 11 pair two fragmentation modes.
	 */
	public String machine_type;
	public String min_chunk_size;
	public String max_chunk_size;
	/**
	 * Expected to be UNIT_PPM or UNIT_DALTON. Any other value makes makeRule pass the raw error
	 * text with no tolerance type and print a warning.
	 */
	public String precursor_unit;
	public String fragment_unit;
	public String fragment_unit2;
	public String combyne_min_score;
	public String combyne_auto_score;
	public String precursor_ppm_hardcut;
	public String fragment_ppm_hardcut;
	public String combyne_fdr;
	public String combyne_extra_params;
	public String combyne_sqlite_enable;
	/**
	 * Consulted only when schema_version is "0". Then "1" selects schema version 1 and "2" selects
	 * schema version 2.
	 */
	public String brataza_sqlite_enable;
	public String protein_fdr_pulldown;
	public String focused_database_checkbox;
	public String export_mzIdentML_checkbox;
	public String maximum_missed_cleavages;
	/**
	 * "1" or "2" choose the SQLite schema directly, and "0" defers to brataza_sqlite_enable. Any
	 * other value makes isSqliteVersion false, and getSqliteSpectraName then returns msfiles
	 * unchanged.
	 */
	public String schema_version;
	public String add_decoys;
	public String add_contaminants;
	/**
	 * Neither read from nor written to property files. It is the database path passed to the
	 * search, combine, squeeze and fasta-conversion commands.
	 */
	public String newFastaLocation;
	/**
	 * Set as a side effect of getConvertFastaToSqliteCommandline, and passed on by
	 * getCombyneCommandline only for schema version 2.
	 */
	public String newFastaSqliteLocation;
	public String chunking_method;
	public String precursor_mass_max = "10000";
	/**
	 * Directory where converted spectra are placed. When it is null, getWorkfolderString returns
	 * "" and the spectra paths are joined onto an empty folder.
	 */
	File workfolder = null;
	public String enable_promote_score_nglycan = "0";
	public String msconvert_filter = "";
	/**
	 * The constructor overwrites this initial "1" with "2", so a new object starts at score
	 * version 2. makeRule falls back to 1 only when the text is non-numeric.
	 */
	public String score_version = "1";
	public String nglycan_quick_reject_labile_scale = "0.01";
	/**
	 * Text holding tagged sections. Utils.findSection extracts the MSMS_data_file_coeffs section
	 * and its coefficient entries, and they are used only when Utils.recalFilenameMatches accepts
	 * the spectra file.
	 */
	public String recal_coeffs = "";
	public String recal_option = "0";
	/**
	 * "0" means provided and "1" means calculated, as in the PRECURSOR_ASSIGNMENTS_* constants.
	 * getPrecursorAssignmentIndex parses it with fallback 0, and the rule writes that index plus
	 * one.
	 */
	public String precursor_assignments = "1";
	public String maximum_number_of_precursors;
	public String proteome_discoverer_version;
	public String results_suffix = "[spec]_[date]_Byonic";
	/**
	 * The default "None" is non-blank. makeRule therefore emits "lock_mass_list = None" unless the
	 * field is cleared to blank.
	 */
	public String lock_mass_list = "None";
	
	// Loading of spectra
	// 0 - use vendor reader CentroidPreferType_Vendor
	// 1 - use our code linked to vendor reader centroidding CentroidPreferType_Custom
	// 2 - auto determine: if WIFF file pick 1 else pick 0.
	// 3 - adjust intensity on 0 advanced options.
	final int CentroidPreferType_Vendor = 0;
	final int CentroidPreferType_Custom = 1;
	final int CentroidPreferType_Auto = 2;
	final int CentroidPreferType_Custom_AdjustIntensity = 3;
	
	// note these three correspond to the options in the pwiz converter
	final int UncertantScale_ConstantUncertainty = 0;
	final int UncertantScale_SquareRootUncertainty = 1;
	final int UncertantScale_LinearUncertainty = 2;

	/**
	 * Compared with trim().equals(String.valueOf(constant)), so " 1 " still selects the custom
	 * centroiding. The default is the auto type, 2.
	 */
	public String centroid_prefer_type = String.valueOf(CentroidPreferType_Auto);

	public String centroid_width_val = "0.01";
	/**
	 * One of the UncertantScale_* values as a string. It is passed verbatim to the centroid
	 * options and mapped to a letter in getWatersReaderCommandLine.
	 */
	public String centroid_width_type = String.valueOf(UncertantScale_ConstantUncertainty);

	/**
	 * Number of top-intensity peaks, passed verbatim to every centroiding tool.
	 */
	public String centroid_topk = "1000";
	/**
	 * Parsed from inclusionFilterString by read_from_property and serialized back by
	 * write_to_property. It must be non-null before any load, because read_from_property calls
	 * fromString on it.
	 */
	public InclusionFilterData inclusionFilterData = null;
	/**
	 * Serialized form of inclusionFilterData. It is refreshed from the object on every
	 * write_to_property and reset to "" when parsing throws IOException.
	 */
	private String inclusionFilterString = "";
	/**
	 * Extra converter arguments appended verbatim by getPmiMsconvertCommandLine. While null, none
	 * are added.
	 */
	public String[] ionMobilityOptions;

	/**
	 * Sets every field to a built-in default, then overlays the default parameter file if one
	 * exists.
	 */
	public States() {
		
		msfiles = "";
		dbfiles = "";
		allcharge_checkbox = "0";
		charges_to_apply = "1,2,3";
		apply_charges_index = "1";
		apply_charges_text = "";
		wildcard_search = "0";
		disulfide_checkbox = "0";
		trisulfide_checkbox = "0";
		dss_xlink_checkbox = "0";
		custom_xlink_checkbox = "0";
		disulfide_text = "Disulfide / -2.015650 @ C | xlink";
		trisulfide_text = "Trisulfide / 29.956421 @ C | xlink";
		dss_xlink_text = "DSS / 138.0680796 @ K | xlink\nXlink:DSS / 156.078644 @ K | common2 % Dead end";
		custom_xlink_text = "";
		disulfide_protein_groups = "1";
		xlink_details = "";
		xlink_decoys_checkbox = "0";
		xlink_decoys_mass_offset = "11";
		digest_letters = "RK";
		digest_type = "2";
		digest_cutter_type = "0";
		outputfolder_text = "";
		debug_checkbox = "0";
		debug_text = "";
		precursor_mass_error = "10";
		fragment_mass_error = "20";
		fragment_mass_error2 = "20";
		skip_bad_spectra = "1";
		off_by_one = "3";
		quick_reject = "95";
		quick_reject_wildcard = "99";
		random_sample_size = "400";
		common_max = "2";
		rare_max = "1";
		mod_text = "";
		glycan_text = "";
		extra_text = "";
		features_text = "";
		output_results = "1";
		output_top_scores = "0";
		output_report = "0";
		wildcard_min_mass = "-40";
		wildcard_max_mass = "100";
		wildcard_delta = "0";
		wildcard_residues = "";
		machine_type = "2";
		deisotoped_spectra_checkbox = "0";
		n_glycan_checkbox = "0";
		o_glycan_checkbox = "0";
		min_chunk_size = "500";
		max_chunk_size = "2000";
		precursor_unit = "0";
		fragment_unit = "0";
		fragment_unit2 = "0";
		combyne_min_score = "0";
		combyne_auto_score = "1";
		precursor_ppm_hardcut = "0";
		fragment_ppm_hardcut = "0";
		combyne_fdr = "";
		
		combyne_sqlite_enable = "1";
		brataza_sqlite_enable = "1"; // use SQLite version 1
		
		combyne_extra_params = "";
		protein_fdr_pulldown = "0";
		focused_database_checkbox = "0";
		export_mzIdentML_checkbox = "0";
		maximum_missed_cleavages = "2";
		schema_version = "2";
		add_decoys = "1";
		add_contaminants = "0";
		newFastaLocation = "";
		newFastaSqliteLocation = "";
		chunking_method = "0";
		precursor_mass_max = "10000";
		enable_promote_score_nglycan = "0";
		score_version = "2";
		nglycan_quick_reject_labile_scale = "0.01";
		recal_coeffs = "";
		recal_option = "0"; // none by default
		precursor_assignments = "1"; // calculate by default
		maximum_number_of_precursors = "1";
		proteome_discoverer_version = "";
		results_suffix = "[spec]_[date]_Byonic";
		lock_mass_list = "None";
		centroid_prefer_type = "2";
		centroid_width_val = "0.01";
		centroid_width_type = "0";
		centroid_topk = "1000";
		// Created before the file load below, because read_from_property parses the inclusion
		// filter into this object.
		inclusionFilterData = new InclusionFilterData(this);
		
		// The file is loaded with this object as defaults. Keys missing from the file therefore
		// keep the values assigned above.
		String filename = MyUtils.getDefaultByparmsFile();
		
		File f = new File(filename);
		if (f.exists()) {
			System.out.println("Loading default byparms file: " + filename);
			this.load(filename, this);
		} else {
			System.out.println("Note: default file not found: " + filename);
		}
	}

	/**
	 * Returns the stored value when the key exists, even if that value is empty. Only for a
	 * missing key does it return defaultValue, or "" when defaultValue is null, so a missing key
	 * never yields null.
	 */
	private String getProperty(Properties p, String propertyName, String defaultValue) {
		
		String val = p.getProperty(propertyName);
		
		if (null == val) {
			if (null == defaultValue) {
				return "";
			}
			return defaultValue;
		}
		
		return val;
	}

	/**
	 * Concatenates with no separator. For example, a current msfiles of "a.raw" plus a file value
	 * "b.raw" gives "a.rawb.raw". A missing key leaves the current value unchanged, and a null
	 * default with a present key yields "null" followed by the value.
	 */
	private String appendProperty(Properties p, String propertyName, String defaultValue) {
		
		String val = p.getProperty(propertyName);
		
		if (null == val) {
			return defaultValue;
		}
		
		return defaultValue + val;
	}
	
	/**
	 * Runs after every full read, so the version check uses the version from the file just loaded.
	 * The machine_type shift runs once, because currentVersion is raised to "1.4.0" afterwards.
	 */
	public void importOldVariablesToNewOnes() {
		
		// For example, a file saved as 1.3.0 with machine_type "6" becomes "9", while "4" stays
		// "4". A non-numeric machine_type throws NumberFormatException from parseInt.
		if (MyUtils.compareVersionStrings(this.currentVersion, "1.4.0") < 0) {

			// Shift machine_type as three fragmentation types were inserted at 5, 6 and 7.
			int mti = Integer.parseInt(this.machine_type);
			
			if (5 <= mti) {
				
				int fragmentModeOptionDelta = 3;  // 5 -> 8, 6 -> 9, 7 -> 10, 8 -> 11
				mti += fragmentModeOptionDelta;
				this.machine_type = Integer.toString(mti);
			}
			
			this.currentVersion = "1.4.0";
		}
		
		// Older parameter files kept the charges only in charges_to_apply.
		if (this.allcharge_checkbox.matches("1") && this.charges_to_apply.trim().length() > 0 && this.apply_charges_text.trim().length() <= 0) {
			
			this.apply_charges_index = "2"; // Append to all
			this.apply_charges_text = this.charges_to_apply.trim();
		}
	}

	/**
	 * Uses the current values as defaults, so any key missing from p leaves its field unchanged.
	 */
	void read_from_property(Properties p) {

		States d = this; // Current values serve as defaults
		
		read_from_property(p, d);
	}		
		
	/**
	 * Every field is set from p or, when the key is absent, from the same field of d. Passing d ==
	 * this keeps current values, while another States object supplies its values instead. The last
	 * step parses the inclusion filter and migrates old settings, so this method must finish
	 * before the fields are used.
	 */
	void read_from_property(Properties p, States d) {
		
		if (null==d) {
			System.err.println("read_from_property d is null. Using this as default.");
			d = this;
		}
		
		// A file without PARAMETER_VERSION loaded through loadProperties already carries "1.3.0"
		// here. Text loaded by loadFromString has no such insertion, so the version then comes
		// from d.
		this.currentVersion = getProperty(p, PARAMETER_VERSION, d.currentVersion);
		this.msfiles = getProperty(p, MSFILES, d.msfiles);
		this.dbfiles = getProperty(p, DBFILES, d.dbfiles);
		this.allcharge_checkbox = getProperty(p, ALLCHARGE_CHECKBOX, d.allcharge_checkbox);
		this.charges_to_apply = getProperty(p, CHARGES_TO_APPLY, d.charges_to_apply);
		this.apply_charges_index = getProperty(p, APPLY_CHARGES_INDEX, d.apply_charges_index);
		this.apply_charges_text = getProperty(p, APPLY_CHARGES_TEXT, d.apply_charges_text);
		this.wildcard_search = getProperty(p, WILDCARD_SEARCH, d.wildcard_search);
		this.disulfide_checkbox = getProperty(p, DISULFIDE_CHECKBOX, d.disulfide_checkbox);
		this.trisulfide_checkbox = getProperty(p, TRISULFIDE_CHECKBOX, d.trisulfide_checkbox);
		this.dss_xlink_checkbox = getProperty(p, DSS_XLINK_CHECKBOX, d.dss_xlink_checkbox);
		this.custom_xlink_checkbox = getProperty(p, CUSTOM_XLINK_CHECKBOX, d.custom_xlink_checkbox);
		this.disulfide_text = getProperty(p, DISULFIDE_TEXT, d.disulfide_text);
		this.trisulfide_text = getProperty(p, TRISULFIDE_TEXT, d.trisulfide_text);
		this.dss_xlink_text = getProperty(p, DSS_XLINK_TEXT, d.dss_xlink_text);
		this.custom_xlink_text = getProperty(p, CUSTOM_XLINK_TEXT, d.custom_xlink_text);
		this.disulfide_protein_groups = getProperty(p, DISULFIDE_PROTEIN_GROUPS, d.disulfide_protein_groups);
		this.xlink_details = getProperty(p, XLINK_DETAILS, d.xlink_details);
		this.xlink_decoys_checkbox = getProperty(p, XLINK_DECOYS_CHECKBOX, d.xlink_decoys_checkbox);
		this.xlink_decoys_mass_offset = getProperty(p, XLINK_DECOYS_MASS_OFFSET, d.xlink_decoys_mass_offset);
		this.digest_letters = getProperty(p, DIGEST_LETTERS, d.digest_letters);
		// Cleavage residues are stored upper-case, so "rk" in a file becomes "RK" in the rule text
		// and the combine command.
		this.digest_letters = this.digest_letters.toUpperCase();
		this.digest_type = getProperty(p, DIGEST_TYPE, d.digest_type);
		this.digest_cutter_type = getProperty(p, DIGEST_CUTTER_TYPE, d.digest_cutter_type);
		this.outputfolder_text = getProperty(p, OUTPUTFOLDER_TEXT, d.outputfolder_text);
		this.debug_checkbox = getProperty(p, DEBUG_MODE, d.debug_checkbox);
		this.debug_text = getProperty(p, DEBUG_TEXT, d.debug_text);
		this.precursor_mass_error = getProperty(p, PRECURSOR_MASS_ERROR, d.precursor_mass_error);
		this.fragment_mass_error = getProperty(p, FRAGMENT_MASS_ERROR, d.fragment_mass_error);
		this.fragment_mass_error2 = getProperty(p, FRAGMENT_MASS_ERROR2, d.fragment_mass_error2);
		this.skip_bad_spectra = getProperty(p, SKIP_BAD_SPECTRA, d.skip_bad_spectra);
		this.off_by_one = getProperty(p, OFF_BY_ONE, d.off_by_one);
		this.quick_reject = getProperty(p, QUICK_REJECT, d.quick_reject);
		this.quick_reject_wildcard = getProperty(p, QUICK_REJECT_WILDCARD, d.quick_reject_wildcard);
		this.random_sample_size = getProperty(p, RANDOM_SAMPLE_SIZE, d.random_sample_size);
		this.common_max = getProperty(p, COMMON_MAX, d.common_max);
		this.rare_max = getProperty(p, RARE_MAX, d.rare_max);
		this.mod_text = getProperty(p, MOD_TEXT, d.mod_text);
		this.glycan_text = getProperty(p, GLYCAN_TEXT, d.glycan_text);
		this.extra_text = getProperty(p, EXTRA_TEXT, d.extra_text);
		this.features_text = getProperty(p, FEATURES_TEXT, d.features_text);
		this.output_results = getProperty(p, OUTPUT_RESULT, d.output_results);
		this.output_top_scores = getProperty(p, OUTPUT_TOPSCORES, d.output_top_scores);
		this.output_report = getProperty(p, OUTPUT_REPORT, d.output_report);
		this.wildcard_min_mass = getProperty(p, WILDCARD_MIN_MASS, d.wildcard_min_mass);
		this.wildcard_max_mass = getProperty(p, WILDCARD_MAX_MASS, d.wildcard_max_mass);
		this.wildcard_delta = getProperty(p, WILDCARD_DELTA, d.wildcard_delta);
		this.wildcard_residues = getProperty(p, WILDCARD_RESIDUES, d.wildcard_residues);
		this.machine_type = getProperty(p, MACHINE_TYPE, d.machine_type);
		this.deisotoped_spectra_checkbox = getProperty(p, DEISOTOPED_SPECTRA_CHECKBOX, d.deisotoped_spectra_checkbox);
		this.n_glycan_checkbox = getProperty(p, N_GLYCAN_CHECKBOX, d.n_glycan_checkbox);
		this.o_glycan_checkbox = getProperty(p, O_GLYCAN_CHECKBOX, d.o_glycan_checkbox);
		this.min_chunk_size = getProperty(p, MIN_CHUNK_SIZE, d.min_chunk_size);
		this.max_chunk_size = getProperty(p, MAX_CHUNK_SIZE, d.max_chunk_size);
		this.precursor_unit = getProperty(p, PRECURSOR_UNIT, d.precursor_unit);
		this.fragment_unit = getProperty(p, FRAGMENT_UNIT, d.fragment_unit);
		this.fragment_unit2 = getProperty(p, FRAGMENT_UNIT2, d.fragment_unit2);
		this.combyne_min_score = getProperty(p, COMBYNE_MIN_SCORE, d.combyne_min_score);
		this.combyne_auto_score = getProperty(p, COMBYNE_AUTO_SCORE, d.combyne_auto_score);
		this.precursor_ppm_hardcut = getProperty(p, PRECURSOR_PPM_HARDCUT, d.precursor_ppm_hardcut);
		this.fragment_ppm_hardcut = getProperty(p, FRAGMENT_PPM_HARDCUT, d.fragment_ppm_hardcut);
		this.combyne_fdr = getProperty(p, COMBYNE_FDR, d.combyne_fdr);
		
		this.combyne_sqlite_enable = getProperty(p, COMBYNE_SQLITE_ENABLE, d.combyne_sqlite_enable);
		this.brataza_sqlite_enable = getProperty(p, BRATAZA_SQLITE_ENABLE, d.brataza_sqlite_enable);
		
		this.combyne_extra_params = getProperty(p, COMBYNE_EXTRA_PARAMS, d.combyne_extra_params);
		this.protein_fdr_pulldown = getProperty(p, PROTEIN_FDR_PULLDOWN, d.protein_fdr_pulldown);
		this.focused_database_checkbox = getProperty(p, FOCUSED_DATABASE_CHECKBOX, d.focused_database_checkbox);
		this.export_mzIdentML_checkbox = getProperty(p, EXPORT_MZIDENTML_CHECKBOX, d.export_mzIdentML_checkbox);
		this.maximum_missed_cleavages = getProperty(p, MAXIMUM_MISSED_CLEAVAGES, d.maximum_missed_cleavages);
		this.schema_version = getProperty(p, SCHEMA_VERSION, d.schema_version);
		this.add_decoys = getProperty(p, ADD_DECOY, d.add_decoys);
		this.add_contaminants = getProperty(p, ADD_CONTAMINANTS, d.add_contaminants);
		this.chunking_method = getProperty(p, CHUNKING_METHOD, d.chunking_method);
		this.enable_promote_score_nglycan = getProperty(p, ENABLE_PROMOTE_SCORE_NGLYCAN, d.enable_promote_score_nglycan);
		this.precursor_mass_max = getProperty(p, PRECURSOR_MASS_MAX, d.precursor_mass_max);
		this.msconvert_filter = getProperty(p, MSCONVERT_FILTER, d.msconvert_filter);
		this.score_version = getProperty(p, SCORE_VERSION, d.score_version);
		this.nglycan_quick_reject_labile_scale = getProperty(p, NGLYCAN_QUICK_REJECT_LABILE_SCALE, d.nglycan_quick_reject_labile_scale);

		this.recal_option = getProperty(p, RECAL_OPTION, d.recal_option);
		this.recal_coeffs = getProperty(p, RECAL_COEFFS, d.recal_coeffs);
		this.precursor_assignments = getProperty(p, PRECURSOR_ASSIGNMENTS, d.precursor_assignments);
		this.maximum_number_of_precursors = getProperty(p, MAXIMUM_NUMBER_OF_PRECURSORS, d.maximum_number_of_precursors);
		this.proteome_discoverer_version = getProperty(p, PROTEOME_DISCOVERER_VERSION, d.proteome_discoverer_version);

		this.results_suffix = getProperty(p, RESULTS_SUFFIX, d.results_suffix);
		this.lock_mass_list = getProperty(p, LOCK_MASS_LIST, d.lock_mass_list);

		this.centroid_prefer_type = getProperty(p, CENTROID_PREFER_TYPE, d.centroid_prefer_type);
		this.centroid_width_val = getProperty(p, CENTROID_WIDTH_VAL, d.centroid_width_val);
		this.centroid_width_type = getProperty(p, CENTROID_WIDTH_TYPE, d.centroid_width_type);
		this.centroid_topk = getProperty(p, CENTROID_TOPK, d.centroid_topk);

		// The filter text comes from the file, or from d when the key is missing. If fromString
		// throws IOException, the stored text is cleared so that the next save writes the object's
		// own serialization.
		this.inclusionFilterString = getProperty(p, INCLUSION_FILTER, d.inclusionFilterString);
		
		try {
			this.inclusionFilterData.fromString(this.inclusionFilterString);
		} catch (IOException e) {
			this.inclusionFilterString = "";
		}
		
		// Called last, after currentVersion, machine_type and the charge fields have all been
		// read.
		this.importOldVariablesToNewOnes();
	}

	/**
	 * Used by loadFromString in append mode. It neither updates currentVersion nor runs the
	 * migration, and the inclusion filter and all other fields are left as they were.
	 */
	void append_from_property(Properties p) {
		
		States d = this; // Keep what we had from before appending

		// Only list and text settings are appended; all other settings keep their current values.
		this.msfiles = appendProperty(p, MSFILES, d.msfiles);
		this.dbfiles = appendProperty(p, DBFILES, d.dbfiles);
		
		this.charges_to_apply = appendProperty(p, CHARGES_TO_APPLY, d.charges_to_apply);
		this.apply_charges_text = appendProperty(p, APPLY_CHARGES_TEXT, d.apply_charges_text);
		
		this.digest_letters = appendProperty(p, DIGEST_LETTERS, d.digest_letters);
		
		this.debug_text = appendProperty(p, DEBUG_TEXT, d.debug_text);
		
		this.mod_text = appendProperty(p, MOD_TEXT, d.mod_text);
		this.glycan_text = appendProperty(p, GLYCAN_TEXT, d.glycan_text);
		this.extra_text = appendProperty(p, EXTRA_TEXT, d.extra_text);
		this.features_text = appendProperty(p, FEATURES_TEXT, d.features_text);
		
		this.wildcard_residues = appendProperty(p, WILDCARD_RESIDUES, d.wildcard_residues);
	}

	/**
	 * Builds a fresh Properties set from the current fields. ALLCHARGE_CHECKBOX, CHARGES_TO_APPLY,
	 * newFastaLocation, newFastaSqliteLocation and workfolder are not written.
	 */
	Properties write_to_property() {

		Properties p = new Properties();

		// Stores the constant, not currentVersion, so reloading this output never triggers the
		// 1.4.0 migration.
		p.setProperty(PARAMETER_VERSION, STATE_VERSION);
		p.setProperty(MSFILES, this.msfiles);
		p.setProperty(DBFILES, this.dbfiles);
		p.setProperty(APPLY_CHARGES_INDEX, this.apply_charges_index);
		p.setProperty(APPLY_CHARGES_TEXT, this.apply_charges_text);

		p.setProperty(WILDCARD_SEARCH, this.wildcard_search);
		p.setProperty(DISULFIDE_CHECKBOX, this.disulfide_checkbox);
		p.setProperty(TRISULFIDE_CHECKBOX, this.trisulfide_checkbox);
		p.setProperty(DSS_XLINK_CHECKBOX, this.dss_xlink_checkbox);
		p.setProperty(CUSTOM_XLINK_CHECKBOX, this.custom_xlink_checkbox);
		
		p.setProperty(DISULFIDE_TEXT, this.disulfide_text);
		p.setProperty(TRISULFIDE_TEXT, this.trisulfide_text);
		p.setProperty(DSS_XLINK_TEXT, this.dss_xlink_text);
		p.setProperty(CUSTOM_XLINK_TEXT, this.custom_xlink_text);
		p.setProperty(DISULFIDE_PROTEIN_GROUPS, this.disulfide_protein_groups);
		p.setProperty(XLINK_DECOYS_CHECKBOX, this.xlink_decoys_checkbox);
		p.setProperty(XLINK_DETAILS, this.xlink_details);
		p.setProperty(XLINK_DECOYS_MASS_OFFSET, this.xlink_decoys_mass_offset);
		
		p.setProperty(DIGEST_LETTERS, this.digest_letters);
		p.setProperty(DIGEST_TYPE, this.digest_type);
		p.setProperty(DIGEST_CUTTER_TYPE, this.digest_cutter_type);

		p.setProperty(OUTPUTFOLDER_TEXT, this.outputfolder_text);
		p.setProperty(DEBUG_MODE, this.debug_checkbox);
		p.setProperty(DEBUG_TEXT, this.debug_text);

		// Errors
		p.setProperty(PRECURSOR_MASS_ERROR, this.precursor_mass_error);
		p.setProperty(FRAGMENT_MASS_ERROR, this.fragment_mass_error);
		p.setProperty(FRAGMENT_MASS_ERROR2, this.fragment_mass_error2);
		p.setProperty(SKIP_BAD_SPECTRA, this.skip_bad_spectra);
		p.setProperty(OFF_BY_ONE, this.off_by_one);

		// Search settings
		p.setProperty(QUICK_REJECT, this.quick_reject);
		p.setProperty(QUICK_REJECT_WILDCARD, this.quick_reject_wildcard);
		p.setProperty(RANDOM_SAMPLE_SIZE, this.random_sample_size);
		p.setProperty(COMMON_MAX, this.common_max);
		p.setProperty(RARE_MAX, this.rare_max);

		p.setProperty(MOD_TEXT, this.mod_text);
		p.setProperty(GLYCAN_TEXT, this.glycan_text);
		p.setProperty(EXTRA_TEXT, this.extra_text);
		p.setProperty(FEATURES_TEXT, this.features_text);

		// Output
		p.setProperty(OUTPUT_RESULT, this.output_results);
		p.setProperty(OUTPUT_TOPSCORES, this.output_top_scores);
		p.setProperty(OUTPUT_REPORT, this.output_report);

		// Wildcard settings
		p.setProperty(WILDCARD_MIN_MASS, this.wildcard_min_mass);
		p.setProperty(WILDCARD_MAX_MASS, this.wildcard_max_mass);
		p.setProperty(WILDCARD_DELTA, this.wildcard_delta);
		p.setProperty(WILDCARD_RESIDUES, this.wildcard_residues);

		// Machine settings
		p.setProperty(MACHINE_TYPE, this.machine_type);
		p.setProperty(DEISOTOPED_SPECTRA_CHECKBOX, this.deisotoped_spectra_checkbox);
		p.setProperty(N_GLYCAN_CHECKBOX, this.n_glycan_checkbox);
		p.setProperty(O_GLYCAN_CHECKBOX, this.o_glycan_checkbox);
		p.setProperty(MIN_CHUNK_SIZE, this.min_chunk_size);
		p.setProperty(MAX_CHUNK_SIZE, this.max_chunk_size);
		p.setProperty(PRECURSOR_UNIT, this.precursor_unit);
		p.setProperty(FRAGMENT_UNIT, this.fragment_unit);
		p.setProperty(FRAGMENT_UNIT2, this.fragment_unit2);
		p.setProperty(COMBYNE_MIN_SCORE, this.combyne_min_score);
		p.setProperty(COMBYNE_AUTO_SCORE, this.combyne_auto_score);
		p.setProperty(PRECURSOR_PPM_HARDCUT, this.precursor_ppm_hardcut);
		p.setProperty(FRAGMENT_PPM_HARDCUT, this.fragment_ppm_hardcut);
		p.setProperty(COMBYNE_FDR, this.combyne_fdr);

		p.setProperty(COMBYNE_SQLITE_ENABLE, this.combyne_sqlite_enable);
		p.setProperty(BRATAZA_SQLITE_ENABLE, this.brataza_sqlite_enable);
		
		p.setProperty(COMBYNE_EXTRA_PARAMS, this.combyne_extra_params);
		p.setProperty(PROTEIN_FDR_PULLDOWN, this.protein_fdr_pulldown);
		p.setProperty(FOCUSED_DATABASE_CHECKBOX, this.focused_database_checkbox);
		p.setProperty(EXPORT_MZIDENTML_CHECKBOX, this.export_mzIdentML_checkbox);
		p.setProperty(MAXIMUM_MISSED_CLEAVAGES, this.maximum_missed_cleavages);
		
		p.setProperty(SCHEMA_VERSION, this.schema_version);
		
		p.setProperty(ADD_DECOY, this.add_decoys);
		p.setProperty(ADD_CONTAMINANTS, this.add_contaminants);

		p.setProperty(CHUNKING_METHOD, this.chunking_method);
		
		p.setProperty(ENABLE_PROMOTE_SCORE_NGLYCAN, this.enable_promote_score_nglycan);

		p.setProperty(PRECURSOR_MASS_MAX, this.precursor_mass_max);
		
		p.setProperty(MSCONVERT_FILTER, this.msconvert_filter);
		
		p.setProperty(SCORE_VERSION, this.score_version);
		
		p.setProperty(NGLYCAN_QUICK_REJECT_LABILE_SCALE, this.nglycan_quick_reject_labile_scale);

		p.setProperty(RECAL_OPTION, this.recal_option);
		p.setProperty(RECAL_COEFFS, this.recal_coeffs);
		p.setProperty(PRECURSOR_ASSIGNMENTS, this.precursor_assignments);
		p.setProperty(MAXIMUM_NUMBER_OF_PRECURSORS, this.maximum_number_of_precursors);
		p.setProperty(PROTEOME_DISCOVERER_VERSION, this.proteome_discoverer_version);
		
		p.setProperty(RESULTS_SUFFIX, this.results_suffix);
		p.setProperty(LOCK_MASS_LIST, this.lock_mass_list);

		p.setProperty(CENTROID_PREFER_TYPE, this.centroid_prefer_type);
		p.setProperty(CENTROID_WIDTH_VAL, this.centroid_width_val);
		p.setProperty(CENTROID_WIDTH_TYPE, this.centroid_width_type);
		p.setProperty(CENTROID_TOPK, this.centroid_topk);

		// Re-serializes the filter object first, so edits made to inclusionFilterData after
		// loading are the ones saved.
		this.inclusionFilterString = this.inclusionFilterData.toString();
		p.setProperty(INCLUSION_FILTER, this.inclusionFilterString);

		return p;
	}

	/**
	 * True only for exactly "1".
	 */
	public boolean isAddContaminants() {
		return this.add_contaminants.matches("1");
	}

	/**
	 * Any value other than exactly "0", including blank, counts as custom chunking.
	 */
	public boolean isCustomChunking() {

		// Chunking method 0 is the old spectra chunking.
		boolean isOldSpectraChunking = this.chunking_method.matches("0");
		return !isOldSpectraChunking;
	}

	/**
	 * True for machine types 8 to 11, the modes that pair two fragmentation types. For example,
	 * "10" gives true and "4" gives false.
	 */
	boolean isDualFragmentMode() {

		int mti = Integer.parseInt(this.machine_type);
		
		if (8 <= mti && mti <= 11) {
			return true;
		}

		return false;
	}
    
    /**
     * Unit codes stored in precursor_unit, fragment_unit and fragment_unit2.
     */
    public static final String UNIT_PPM = "0";
    public static final String UNIT_DALTON = "1";
    /**
     * Values of wildcard_search. wildCardEnabled is true for the last two.
     */
    public static final String WILDCARD_SEARCH_DISABLED = "0";
    public static final String WILDCARD_SEARCH_UNMODIFIED = "1";
    public static final String WILDCARD_SEARCH_ALL = "2";
    /**
     * Values of digest_cutter_type. makeRuleUserFriendlyStr maps each of them to a label.
     */
    public static final String DIGEST_CUTTER_TYPE_C_TERMINAL = "0";
    public static final String DIGEST_CUTTER_TYPE_N_TERMINAL = "1";
    public static final String DIGEST_CUTTER_TYPE_CN_TERMINAL = "2"; // Both C terminal and N terminal cutters
    /**
     * Values of digest_type. makeRule passes them unchanged as tryptic_termini.
     */
    public static final String DIGEST_TYPE_NONSPECIFIC = "0";
    public static final String DIGEST_TYPE_SEMISPECIFIC = "1";
    public static final String DIGEST_TYPE_FULLYSPECIFIC = "2";
    public static final String DIGEST_TYPE_SEMISPECIFIC_NRAGGED = "3";
    public static final String DIGEST_TYPE_SEMISPECIFIC_CRAGGED = "4";
    
    /**
     * Single-mode values of machine_type. Values 8 to 11, the paired modes, have no constant here
     * and are tested as plain integers.
     */
    public static final String FRAGMENTATION_TYPE_CID = "0";
    public static final String FRAGMENTATION_TYPE_TOFTOF = "1";
    public static final String FRAGMENTATION_TYPE_QTOF_HCD = "2";
    public static final String FRAGMENTATION_TYPE_ETD_ECD = "3";
    public static final String FRAGMENTATION_TYPE_ETHCD = "4";
    public static final String FRAGMENTATION_TYPE_NETD = "5";
    public static final String FRAGMENTATION_TYPE_UVPD = "6";
    public static final String FRAGMENTATION_TYPE_NUVPD = "7";
    		
	/**
	 * Key names used in parameter files. Changing one makes older files fall back to defaults for
	 * that setting.
	 */
	static String PARAMETER_VERSION = "PARAMETER_VERSION";
	static String MSFILES = "SpectraFiles";
	static String DBFILES = "DatabaseFiles";
	static String ALLCHARGE_CHECKBOX = "AllCharges";
	static String CHARGES_TO_APPLY = "charges_to_apply";
	static String APPLY_CHARGES_INDEX = "apply_charges_index";
	static String APPLY_CHARGES_TEXT = "apply_charges_text";

	/**
	 * Integer codes parsed from apply_charges_index. They select which of the three charge keys
	 * receives the charge list.
	 */
	static final int APPLY_CHARGES_INDEX_REPLACE_ALL = 0;
	static final int APPLY_CHARGES_INDEX_REPLACE_UNASSIGNED = 1;
	static final int APPLY_CHARGES_INDEX_APPEND_ALL = 2;
	
	static String WILDCARD_SEARCH = "Wildcard";
	static String DISULFIDE_CHECKBOX = "Disulfide";
	static String TRISULFIDE_CHECKBOX = "Trisulfide";

	static String DSS_XLINK_CHECKBOX = "DSS_xlink";
	static String CUSTOM_XLINK_CHECKBOX = "Custom_xlink";
	static String DISULFIDE_TEXT = "Disulfide_text";
	static String TRISULFIDE_TEXT = "Trisulfide_text";

	static String DSS_XLINK_TEXT = "DSS_xlink_text";
	static String CUSTOM_XLINK_TEXT = "Custom_xlink_text";

	static String DISULFIDE_PROTEIN_GROUPS = "disulfide_protein_groups";
	static String XLINK_DETAILS = "xlink_details";
	static String XLINK_DECOYS_CHECKBOX = "xlink_decoys_checkbox";
	static String XLINK_DECOYS_MASS_OFFSET = "xlink_decoys_mass_offset";
	static String DIGEST_LETTERS = "DigestLetters";
	static String DIGEST_TYPE = "DigestType";
	static String DIGEST_CUTTER_TYPE = "DigestCutterType";
	static String FRAG_TYPE = "FragType";
	static String OUTPUTFOLDER_TEXT = "OutputFolder";

	static String DEBUG_MODE = "DebugMode";
	static String DEBUG_TEXT = "DebugText";

	static String PRECURSOR_MASS_ERROR = "precursor_mass_error";
	static String FRAGMENT_MASS_ERROR = "fragment_mass_error";
	static String FRAGMENT_MASS_ERROR2 = "fragment_mass_error2";
	static String SKIP_BAD_SPECTRA = "skip_bad_spectra";
	static String OFF_BY_ONE = "off_by_one";

	static String QUICK_REJECT = "quick_reject";
	static String QUICK_REJECT_WILDCARD = "quick_reject_wildcard";
	static String RANDOM_SAMPLE_SIZE = "random_sample_size";
	static String COMMON_MAX = "common_max";
	static String RARE_MAX = "rare_max";

	static String MOD_TEXT = "mod_text";
	static String GLYCAN_TEXT = "glycan_text";
	static String EXTRA_TEXT = "extra_text";
	static String FEATURES_TEXT = "features_text";

	static String PARTITION_SPECTRA = "partition_spectra";
	static String PARTITION_DATABASE = "partition_database";

	static String OUTPUT_RESULT = "output_results";
	static String OUTPUT_TOPSCORES = "output_top_scores";
	static String OUTPUT_REPORT = "output_report";

	static String WILDCARD_MIN_MASS = "wildcard_min_mass";
	static String WILDCARD_MAX_MASS = "wildcard_max_mass";
	static String WILDCARD_DELTA = "wildcard_delta";
	static String WILDCARD_RESIDUES = "wildcard_residues";
	static String MACHINE_TYPE = "machine_type";

	static String DEISOTOPED_SPECTRA_CHECKBOX = "deisotoped_spectra_checkbox";
	static String N_GLYCAN_CHECKBOX = "n_glycan_checkbox";
	static String O_GLYCAN_CHECKBOX = "o_glycan_checkbox";

	static String MIN_CHUNK_SIZE = "min_chunk_size";
	static String MAX_CHUNK_SIZE = "max_chunk_size";

	static String PRECURSOR_UNIT = "precursor_unit";

	static String FRAGMENT_UNIT = "fragment_unit";
	static String FRAGMENT_UNIT2 = "fragment_unit2";

	static String COMBYNE_MIN_SCORE = "combyne_min_score";
	static String COMBYNE_AUTO_SCORE = "combyne_auto_score";
	static String PRECURSOR_PPM_HARDCUT = "precursor_ppm_hardcut";
	static String FRAGMENT_PPM_HARDCUT = "fragment_ppm_hardcut";
	static String COMBYNE_FDR = "combyne_fdr";
	static String COMBYNE_SQLITE_ENABLE = "combyne_sqlite_enable";
	static String BRATAZA_SQLITE_ENABLE = "brataza_sqlite_enable";
	static String COMBYNE_EXTRA_PARAMS = "combyne_extra_params";

	static String PROTEIN_FDR_PULLDOWN = "protein_fdr_pulldown";
	static String FOCUSED_DATABASE_CHECKBOX = "focused_database_checkbox";
	static String EXPORT_MZIDENTML_CHECKBOX = "export_mzIdentML_checkbox";
	static String MAXIMUM_MISSED_CLEAVAGES = "maximum_missed_cleavages";
	
	static String SCHEMA_VERSION = "schema_version"; 
	
	static String ADD_DECOY = "add_decoys";
	static String ADD_CONTAMINANTS = "add_contaminants";
	
	static String ENABLE_PROMOTE_SCORE_NGLYCAN = "enable_promote_score_nglycan";
	static String PRECURSOR_MASS_MAX = "precursor_mass_max";
	static String MSCONVERT_FILTER = "msconvert_filter";
	static String PROTEOME_DISCOVERER_VERSION = "ProteomeDiscovererVersion";
	
	static String RESULTS_SUFFIX = "results_suffix";
	static final String LOCK_MASS_LIST = "lock_mass_list";
	
	static final String CENTROID_PREFER_TYPE = "centroid_prefer_type";
	static final String CENTROID_WIDTH_VAL = "centroid_width_val";
	static final String CENTROID_WIDTH_TYPE = "centroid_width_type";
	static final String CENTROID_TOPK = "centroid_topk";

	/**
	 * Key under which the serialized inclusion filter is stored.
	 */
	private static final String INCLUSION_FILTER = "inclusion_filter";
	
	/**
	 * File name of the query set. The chunker reads it from the working directory, while the
	 * schema version 2 search reads it one directory up.
	 */
	public final static String BYQueriesFilenameStr = "queries.byqrs";
	
	public final static String CHUNKING_METHOD = "chunking_method";
	public final static String SCORE_VERSION = "score_version";
	public final static String NGLYCAN_QUICK_REJECT_LABILE_SCALE = "nglycan_quick_reject_labile_scale";
	public final static String RECAL_COEFFS = "recal_coeffs";
	public final static String RECAL_OPTION = "recal_option";
	public static final String PRECURSOR_ASSIGNMENTS = "precursor_assignments";
	public static final String MAXIMUM_NUMBER_OF_PRECURSORS = "max_precursors";
	/**
	 * Values of recal_option and their display texts. Any other value shows as "Unknown" in
	 * makeRuleUserFriendlyStr.
	 */
	public static final String RECAL_OPTION_NO_RECAL = "0";
	public static final String RECAL_OPTION_RECAL_FRAGMENTS_ONLY = "1";
	public static final String RECAL_OPTION_RECAL_PRECURSOR_ONLY = "2";
	public static final String RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR = "3";
	public static final String RECAL_OPTION_NO_RECAL_FRIENDLY_TEXT = "No recalibration";
	public static final String RECAL_OPTION_RECAL_FRAGMENTS_ONLY_FRIENDLY_TEXT = "Recalibrate fragments only";
	public static final String RECAL_OPTION_RECAL_PRECURSOR_ONLY_FRIENDLY_TEXT = "Recalibrate precursor only";
	public static final String RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR_FRIENDLY_TEXT = "Recalibrate fragments and precursor";
	public static final String PRECURSOR_ASSIGNMENTS_PROVIDED = "0";
	public static final String PRECURSOR_ASSIGNMENTS_CALCULATED = "1";
	
	/**
	 * Keys of the three charge rules written by makeRule. Exactly one of them gets a charge list,
	 * depending on apply_charges_index.
	 */
	private final String kcharges_to_add_always = "psepc_charges";
	private final String kcharges_when_empty = "charges_when_empty";
	private final String kcharges_replacement_all = "charges_replacement_all";
	
	/**
	 * Databases with at most this many entries, according to Brataza.fastaSize, run with quick
	 * rejects turned off.
	 */
	static int fastaSizeMaxToDisableQuickReject = 10;
	
	/**
	 * Builds the rules text as "key = value" lines followed by multi-line sections headed by
	 * "%name:". Most values are copied verbatim, but tolerances, charges, machine type, scores and
	 * output flags are derived from several fields. Numeric fields such as machine_type and
	 * precursor_mass_error must parse, or NumberFormatException is thrown.
	 */
	public String makeRule() {

		String rule = "";

		int mti = Integer.parseInt(this.machine_type);
		
		// Setting to off when database size is too small such as one protein
		if ((Brataza.fastaSize <= fastaSizeMaxToDisableQuickReject) || (mti == 5 || mti == 7)) {
			// Machine types 5 and 7 also turn quick rejects off, whatever the database size.
			rule += make_rule("do_quick_rejects", "0");
		}

		// A non-numeric index gives -1. None of the three branches below then matches, and no
		// charge keys are written.
		int apply_charges_index_val = MyUtils.toIntegerUnsafe(this.apply_charges_index, -1);
		
		String chargeListStr = this.apply_charges_text.trim();
		
		// Fall back to the machine type default when no charges are given
		if (this.apply_charges_text.trim().length() <= 0) {
			// For example, QTOF/HCD (machine type 2) with blank charge text gets "1,2,3", and
			// ETD/ECD (type 3) gets "2,3,4".
			chargeListStr = getDefaultUnassignedChargeList();
		}
		
		// Replace-all writes the fallback list for empty spectra. The replacement list uses the
		// raw text, so with blank charge text it stays empty.
		if (APPLY_CHARGES_INDEX_REPLACE_ALL == apply_charges_index_val) {
			
			rule += make_rule(this.kcharges_when_empty, chargeListStr);
			rule += make_rule(this.kcharges_replacement_all, this.apply_charges_text.trim());
			rule += make_rule(this.kcharges_to_add_always, "");
		}
		else if (APPLY_CHARGES_INDEX_REPLACE_UNASSIGNED == apply_charges_index_val) {

			// Replace-unassigned fills only spectra without a charge and clears the other two
			// keys.
			rule += make_rule(this.kcharges_when_empty, chargeListStr);
			rule += make_rule(this.kcharges_replacement_all, "");
			rule += make_rule(this.kcharges_to_add_always, "");
		}
		else if (APPLY_CHARGES_INDEX_APPEND_ALL == apply_charges_index_val) {
			
			// Append-all adds the list to every spectrum. The other two keys are written empty so
			// they carry no old values.
			rule += make_rule(this.kcharges_when_empty, "");
			rule += make_rule(this.kcharges_replacement_all, "");
			rule += make_rule(this.kcharges_to_add_always, chargeListStr);
		}

		// digest_letters and digest_type go to the engine under different key names,
		// cleavage_residues and tryptic_termini.
		rule += make_rule("cleavage_residues", this.digest_letters);
		rule += make_rule("tryptic_termini", this.digest_type);
		rule += make_rule("digest_cutter_type", this.digest_cutter_type);

		rule += make_rule("maximum_missed_cleavages", this.maximum_missed_cleavages);

		// Dual fragment modes are passed to the search as machine type 8
		final int kMachineTypeAuto = 8;
		
		// For example, machine type 10 is written as machine_type = 8. The fragment tolerance keys
		// below then show which pair of modes is meant.
		if (this.isDualFragmentMode()) {
		
			rule += make_rule("machine_type", "" + kMachineTypeAuto);
			
		} else {
			
			rule += make_rule("machine_type", this.machine_type);
		}
		
		// With the defaults, both values come out as "20 ppm". The dual-mode tolerances keep their
		// units as text and are not divided by 1000.
		String fragValueOne = makeFragValue(this.fragment_unit, this.fragment_mass_error);
		String fragValueTwo = makeFragValue(this.fragment_unit2, this.fragment_mass_error2);

		// The first error goes with the first mode of the pair and the second with the other. For
		// example, type 11 writes the first value for QTOF/HCD and the second for EThcD. Single
		// modes skip this block.
		if (mti == 8) {
			
			rule += make_rule("fragment_tolerance_qtof_hcd", fragValueOne);
			rule += make_rule("fragment_tolerance_etd_ecd", fragValueTwo);
			
		} else if (mti == 9) {
			
			rule += make_rule("fragment_tolerance_cid", fragValueOne);
			rule += make_rule("fragment_tolerance_etd_ecd", fragValueTwo);
		} else if (mti == 10) {
			
			rule += make_rule("fragment_tolerance_cid", fragValueOne);
			rule += make_rule("fragment_tolerance_qtof_hcd", fragValueTwo);
		} else if (mti == 11) {
			
			rule += make_rule("fragment_tolerance_qtof_hcd", fragValueOne);
			rule += make_rule("fragment_tolerance_ethcd", fragValueTwo);
		}
		
		// Parsed as floats for the ppm division below. A non-numeric value throws
		// NumberFormatException before any tolerance line is written.
		float precursor_mass_error_value = Float.valueOf(this.precursor_mass_error.trim());
		float fragment_mass_error_value = Float.valueOf(this.fragment_mass_error.trim());

		// Tolerance types: 0 = MZ_TOLERANCE_DA, 1 = Hard PPM, 2 = Permissive PPM
		 
		final int kParentPPMPermissiveCutOff = 2;
		
		// Hard PPM cut off type
		final int kParentPPMHardCutOff = 1;
		
		// Dalton type of 0
		final int kParentMZToleranceDalton = 0;

		// For example, 10 ppm is written as parent_mz_tolerance = 0.01, that is 10 divided by
		// 1000. The hard-cut flag then chooses type 1 or type 2.
		if (this.precursor_unit.matches(UNIT_PPM)) {

			// Be sure to divide by 1000

			rule += make_rule("parent_mz_tolerance", "" + precursor_mass_error_value / 1000);

			if (this.precursor_ppm_hardcut.matches("1")) {

				rule += make_rule("parent_tolerance_type", "" + kParentPPMHardCutOff);
			}
			else {
				rule += make_rule("parent_tolerance_type", "" + kParentPPMPermissiveCutOff);
			}
		}
		else if (this.precursor_unit.matches(UNIT_DALTON)) {

			// A Dalton value is written undivided, for example 0.5 gives 0.5, with tolerance type
			// 0.
			rule += make_rule("parent_mz_tolerance", "" + precursor_mass_error_value);
			rule += make_rule("parent_tolerance_type", "" + kParentMZToleranceDalton);
		}
		else {

			System.err.print("Warning old unit system (ppk) should not be directly used.");
			// Any other unit passes the raw text and writes no parent_tolerance_type line at all.
			rule += make_rule("parent_mz_tolerance", this.precursor_mass_error);
		}

		// Hard PPM cut off type
		final int kFragmentPPMHardCutOff = 1;

		// PPMs are by default permissive
		final int kFragmentPPMPermissiveCutOff = 2;
		
		final int kFragmentMZToleranceDalton = 0;
		
		// Same scheme as the precursor. With the defaults, 20 ppm becomes 0.02 with type 2, or
		// type 1 when fragment_ppm_hardcut is "1".
		if (this.fragment_unit.matches(UNIT_PPM)) {
			
			// Be sure to divide by 1000
			
			rule += make_rule("fragment_mz_tolerance", "" + fragment_mass_error_value / 1000);

			if (this.fragment_ppm_hardcut.matches("1")) {
				rule += make_rule("fragment_tolerance_type", "" + kFragmentPPMHardCutOff);
			}
			else {
				rule += make_rule("fragment_tolerance_type", "" + kFragmentPPMPermissiveCutOff);
			}
		}
		else if (this.fragment_unit.matches(UNIT_DALTON)) {
			
			rule += make_rule("fragment_mz_tolerance", "" + fragment_mass_error_value);
			rule += make_rule("fragment_tolerance_type", "" + kFragmentMZToleranceDalton);

		}
		else {
			
			System.err.print("Warning old unit system (ppk) should not be directly used.");
			rule += make_rule("fragment_mz_tolerance", this.fragment_mass_error);
		}
		
		// Error checks
		rule += make_rule("off_by_one", this.off_by_one);

		// Search settings
		if (this.wildCardEnabled()) {
			// Wildcard searches use their own reject percentage, 99 by default instead of 95.
			rule += make_rule("quick_reject_percent", this.quick_reject_wildcard);
		}
		else {
			rule += make_rule("quick_reject_percent", this.quick_reject);
		}

		rule += make_rule("random_peptide_sample_size", this.random_sample_size);
		rule += make_rule("common_modifications_max", this.common_max);
		rule += make_rule("rare_modifications_max", this.rare_max);

		// Output
		rule += make_rule("output_results", "1");

		// With debug on, top scores and the report are always written, whatever the two output
		// fields say.
		if (this.debugEnabled()) {
			rule += make_rule("output_top_scores", "1");
			rule += make_rule("output_report", "1");
		} else {
			rule += make_rule("output_top_scores", this.output_top_scores);
			rule += make_rule("output_report", this.output_report);
		}

		// Wildcard settings
		rule += make_rule("wild_card_enable", this.wildcard_search);
		rule += make_rule("wild_card_min", this.wildcard_min_mass);
		rule += make_rule("wild_card_max", this.wildcard_max_mass);
		rule += make_rule("wild_card_delta", this.wildcard_delta);
		// The residues line appears only when residues are set, so the engine's own default
		// applies otherwise.
		if ((this.wildcard_residues != null) && (this.wildcard_residues.length() > 0)) {
			rule += make_rule("wild_card_residues", this.wildcard_residues);
		}

		// Disulfides
		rule += make_rule("disulfide_enable", this.disulfide_checkbox);
		rule += make_rule("trisulfide_enable", this.trisulfide_checkbox);
		rule += make_rule("dss_xlink_enable", this.dss_xlink_checkbox);
		rule += make_rule("custom_xlink_enable", this.custom_xlink_checkbox);
		rule += make_rule("disulfide_protein_groups", this.disulfide_protein_groups);
		rule += make_rule("xlink_decoys_checkbox", this.xlink_decoys_checkbox);
		rule += make_rule("xlink_decoys_mass_offset", this.xlink_decoys_mass_offset);

		// Combyne
		if (this.combyne_auto_score.matches("1")) {
			// The auto-score marker value is written here. The note at the end of the rules text
			// reports it as -1.
			rule += make_rule("combyne_min_score", "-1.000123");
		}
		else {
			rule += make_rule("combyne_min_score", this.combyne_min_score);
		}
		rule += make_rule("protein_fdr_pulldown", this.protein_fdr_pulldown);

		// Machine settings
		rule += make_rule("deisotoped_spectra_enable", this.deisotoped_spectra_checkbox);
		rule += make_rule("n_glycan_enable", this.n_glycan_checkbox);
		rule += make_rule("o_glycan_enable", this.o_glycan_checkbox);

		// FORCE OUTPUT
		rule += make_rule("result_output_flag", "1");
		
		// Fixed file names that the engine is told to use, independent of the settings.
		rule += make_rule("byparms_filename", "params.byparms");
		rule += make_rule("rules_friendly_filename", "rules_friendly.txt");
		
		rule += make_rule("schema_version", this.schema_version);
		
		if (this.debugEnabled()) {
			rule += make_rule("schema_debug_level", "1");
		}
		else {
			rule += make_rule("schema_debug_level", "0");
		}
		
		// The labile scale is written only when N-glycan score promotion is "1"; any other
		// non-blank value writes just the flag.
		if (this.enable_promote_score_nglycan.length() > 0) {
			rule += make_rule("enable_promote_score_nglycan",this.enable_promote_score_nglycan);

			if (this.enable_promote_score_nglycan.matches("1")) {
				rule += make_rule("quick_reject_labile_scale", this.nglycan_quick_reject_labile_scale);	
			}
		}

		// A blank maximum mass omits the filter line.
		if (this.precursor_mass_max.trim().length() > 0) {
			rule += make_rule("spectra_filter_max_mass", this.precursor_mass_max);
		}

		// Falls back to score version 1 when the value isn't a number
		if (this.score_version.trim().length() > 0) {
			
			// For example, "2" gives score_version = 2, and "abc" falls back to 1. Blank text
			// writes no line.
			int sv = MyUtils.toIntegerUnsafe(this.score_version, 1);
			
			rule += make_rule("score_version", ""+sv);
		}
		
		if (this.precursor_assignments.trim().length() > 0) {
			
			// The flag is the index plus one, so "1" (calculated) gives precursor_assignment_flags
			// = 2 and "0" gives 1.
			rule += make_rule("precursor_assignment_flags", ""+(getPrecursorAssignmentIndex()+1));
			rule += make_rule("po_NumberMonosReturn", this.maximum_number_of_precursors);			
		}
		
		// Only when the recalibration coefficients match the spectra file
		if (Utils.recalFilenameMatches(this.recal_coeffs, this.msfiles)) {
			
			// The option is written only together with the coefficients, so a mismatched spectra
			// file leaves recalibration out entirely.
			rule += make_rule("recal_option", this.recal_option);
			rule += make_rule("recal_coeffs", Utils.findSection(this.recal_coeffs, "MSMS_data_file_coeffs"));
		}
		
		if (this.lock_mass_list.trim().length() > 0) {
			rule += make_rule("lock_mass_list", this.lock_mass_list.trim());
		}
		
		// An empty filter, with zero items, writes no line.
		if (this.inclusionFilterData.getItems().length > 0) {
			rule += make_rule("inclusion_filter", this.inclusionFilterData.toString());
		}

		// Multi-line texts are written at the end of the file
		
		rule += "%mod_text:\n";
		// The multi-line sections follow all single-line keys. mod_text, glycan_text,
		// xlink_details and extra_text are always present, even when empty.
		rule += this.mod_text + "\n";
		
		rule += "%glycan_text:\n";
		rule += this.glycan_text + "\n";
		
		rule += "%xlink_details:\n";
		rule += this.xlink_details + "\n";
		
		rule += "%extra_text:\n";
		rule += this.extra_text + "\n";

		// The disulfide, trisulfide and crosslink rule texts are written only while their checkbox
		// is exactly "1".
		if (this.disulfideEnabled()) {
			rule += "%disulfide_text:\n";
			rule += this.disulfide_text + "\n";
		}

		if (this.trisulfideEnabled()) {
			rule += "%trisulfide_text:\n";
			rule += this.trisulfide_text + "\n";
		}

		if (this.dssXlinkEnabled()) {
			rule += "%dss_xlink_text:\n";
			rule += this.dss_xlink_text + "\n";
		}

		if (this.customXlinkEnabled()) {
			rule += "%custom_xlink_text:\n";
			rule += this.custom_xlink_text + "\n";
		}
		
		// A human-readable note. In auto mode it shows -1, while the combyne_min_score line above
		// carries -1.000123.
		if (this.combyne_auto_score.matches("1")) {
			
			rule += "%note: combyne_min_score(-l command) = -1\n";
		}
		else {
			rule += "%note: combyne_min_score(-l command) = " + this.combyne_min_score + "\n";
		}
			
		return rule;
	}

	/**
	 * Chooses the charges used when the user gives none. Types 0, 1, 2 and 10 get "1,2,3", type 3
	 * gets "2,3,4", and every other value, including 8, 9, 11 and 5 to 7, gets "1,2,3,4".
	 */
	String getDefaultUnassignedChargeList() {
		
		String chargeList = "";
		
		int mti = Integer.parseInt(this.machine_type);
		
		switch (mti) {
		case 0: //CID
		case 1: //TOF-TOF
		case 2: //QTOF/HCD
		case 10: //CID + HCD
			
			chargeList = "1,2,3";
			break;
			
		case 3: //ETD/ECD
			chargeList = "2,3,4";
			break;

		case 4: //EThcD
			chargeList = "1,2,3,4";
			break;

		case 8: //HCD + ETD
		case 9: //CID + ETD
			chargeList = "1,2,3,4";
											
			break;
			
		default:

			chargeList = "1,2,3,4";
			break;
		}

		return chargeList;
	}
	
	/**
	 * Produces display text such as "20 ppm" or "0.5 Da". Only UNIT_DALTON gives Da, so any other
	 * unit text is shown as ppm, and the error text is never divided.
	 */
	private String makeFragValue(String fragmentunit, String fragmentmasserror) {

		String fragValue = "";
		
		// In Dalton
		if (fragmentunit.matches(UNIT_DALTON)) {
			 fragValue = fragmentmasserror + " Da";
		}
		else { // ppm is just default
			 fragValue = fragmentmasserror + " ppm";
		}
		
		return fragValue;
	}

	/**
	 * True only for exactly "1".
	 */
	public boolean isAddDecoys() {
		
		return this.add_decoys.matches("1");
	}
	
	/**
	 * For example, schema "0" with brataza_sqlite_enable "2" gives true, and schema "2" gives true
	 * whatever that field holds.
	 */
	public boolean isSchemaVersion2() {		
		
		// Schema version 0 defers to brataza_sqlite_enable (1 = version 1, 2 = version 2)
		if (this.schema_version.matches("0"))
			return this.brataza_sqlite_enable.matches("2");
		
		return this.schema_version.matches("2");
	}
	
	/**
	 * As for version 2: schema "0" defers to brataza_sqlite_enable, here requiring "1". matches
	 * needs the whole string to equal the digit, so " 1" is false.
	 */
	boolean isSchemaVersion1() {

		if (this.schema_version.matches("0"))
			return this.brataza_sqlite_enable.matches("1");
				
		return this.schema_version.matches("1");
	}

	/**
	 * False only when neither check matches, for example schema "5", or schema "0" with
	 * brataza_sqlite_enable "0". getSqliteSpectraName then uses msfiles unchanged.
	 */
	boolean isSqliteVersion() {
		
		return isSchemaVersion2() || isSchemaVersion1();
	}
	
	/**
	 * Returns an error message, or "" when a spectra file is set. It also accepts a null msfiles,
	 * unlike validArguments.
	 */
	public String validSpectraFile() {

		if (this.msfiles == null || this.msfiles.isEmpty()) {
			return "Missing spectra file. ";
		}

		return "";
	}

	/**
	 * True for a path ending in .raw, in any case, that is an existing directory. A .raw plain
	 * file gives false.
	 */
	boolean isWatersFile() {

		if (msfiles.toLowerCase().endsWith(".raw") && (new File(msfiles).isDirectory())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Looks up a value in debug_text, where entries are separated by new lines or semicolons. For
	 * example, "a=1;b=2" with key "b" is split into "a=1" and "b=2", and the value is taken from
	 * the second. Returns null when no line matches.
	 */
	public String getDebugText(String key) {			

		// CRLF is replaced before lone CR, so each Windows line break becomes one newline rather
		// than two.
		String input = this.debug_text.replaceAll("\r\n", "\n");
		input = input.replaceAll("\r", "\n");
		input = input.replaceAll(";", "\n");
		
		String[] lines = input.split("\n");
		
		for (int i=0; i < lines.length; ++i) {
			String line = lines[i];
			
			// The first matching line wins, so an earlier entry overrides a later one with the
			// same key.
			if (Utils.has(line, key + "=")) {
				
				return Utils.post_key(line, '=');
			}
		}
		
		return null;
	}
	
	/**
	 * Renders the properties through Properties.list. That output starts with a listing header and
	 * cuts values longer than 40 characters to 37 characters plus "...", so it is for display
	 * only.
	 */
	public String toStringCallList() {

		Properties p = write_to_property();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		PrintStream ps = new PrintStream(baos);
		p.list(ps);

		String content = "";
		
		try {
			content = baos.toString("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(System.err);
		}

		return content;
	}

	@Override
	public String toString() {

		// Produces "name=value" lines in the unspecified iteration order of the name set. Values
		// are neither escaped nor truncated.
		Properties p = write_to_property();

		String content = "";

		Set<String> set = p.stringPropertyNames();
		String pvalue = "";
		for (String pname : set) {
			
			if (p.isEmpty()) {
				pvalue = "<empty>";
			}
			else {
				pvalue = p.getProperty(pname);	
			}
			content += pname + "=" + pvalue + "\n";
		}

		return content;
	}

	/**
	 * Newlines are first made uniform by Utils.linuxNewline, so each one then becomes exactly one
	 * <br> break.
	 */
	public String toStringHTML() {
		
		String props = toString();
		props =  Utils.linuxNewline(props);
		props = props.replaceAll("\n", "<br> \n");

		return props;
	}	
	
	/**
	 * Writes the current settings with an exclusive file lock held during the store. IO errors are
	 * printed and not thrown, so the caller cannot tell whether the file was written.
	 */
	public void save(String fileName, String versionStr) {

		Properties p = write_to_property();

		File file = new File(fileName);
		// getParentFile is dereferenced, so fileName must include a directory part. A bare name
		// such as "x.byparms" makes it null and throws NullPointerException.
		file.getParentFile().mkdirs();
		
		FileOutputStream stream = null;
		FileLock lock = null;
		try {
			
			stream = new FileOutputStream(file);
			// lock() on a channel from FileOutputStream takes an exclusive lock over the whole
			// file. It blocks while another process holds a lock on the file.
			lock = stream.getChannel().lock();

			// Properties.store writes each line of the comment with a leading "#", so versionStr
			// becomes its own comment line. The byte stream form also escapes characters outside
			// ISO 8859-1.
			p.store(stream, "PMi-Brataza parameters v" + STATE_VERSION + "\n" + versionStr);
		} catch (IOException e) {
			System.err.println(e.getMessage());
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Same content as save but written to a string, and character data is not escaped as it is in
	 * the byte-stream form. On IOException the result is "".
	 */
	String saveToString(String versionStr) {
		
		Properties p = write_to_property();

		String str = "";
		
		StringWriter swriter = Utils.createStringWriter();
		
		try {
			
			// Properties.store also writes a date header line
			p.store(swriter, "PMI-Brataza parameters v" + STATE_VERSION + "\n" + versionStr);
			
			str = swriter.toString();
			swriter.close();
			
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		
		return str;
	}	

	/**
	 * Keys missing from the file keep their current values, since this object serves as the
	 * defaults.
	 */
	public void load(String fileName) {
		
		Properties p = loadProperties(fileName);

		read_from_property(p);
	}

	/**
	 * Keys missing from the file take their values from d. If the file cannot be read, all fields
	 * become d's values.
	 */
	public void load(String fileName, States d) {
		
		Properties p = loadProperties(fileName);

		read_from_property(p, d);
	}

	/**
	 * Returns whatever was loaded. On any IO error, including a missing file, the error is printed
	 * and an empty or partial set is returned without a version key.
	 */
	private Properties loadProperties(String fileName) {
		
		Properties p = new Properties();
		
		FileInputStream stream = null;
		FileLock lock = null;
		try {
			
			stream = new FileInputStream(fileName);
		
			// A read-only channel from FileInputStream only accepts a shared lock. An exclusive
			// lock would throw NonWritableChannelException, which is why the shared flag is true
			// and the range spans the whole file.
			lock = stream.getChannel().lock(0L, Long.MAX_VALUE, true);
		
			p.load(stream);

			// Old files without a version number
			if (null == p.getProperty(PARAMETER_VERSION)) {
				// Marks unversioned files as 1.3.0, so read_from_property runs the 1.4.0 migration
				// on them.
				p.setProperty(PARAMETER_VERSION,OLD_STATE_VERSION);
			}
			
		} catch (IOException e) {
			// An exception before this point skips the version insertion. read_from_property then
			// takes currentVersion from its defaults.
			System.err.println(e.getMessage());
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
			}
		}
		
		return p;
	}

	/**
	 * append true concatenates the text fields through append_from_property. false replaces all
	 * fields through read_from_property, using this object as defaults.
	 */
	void loadFromString(String str, boolean append) {
		
		Properties p = new Properties();		
		StringReader sstream = null;
		
		try {
			
			sstream = new StringReader(str);
			p.load(sstream);
			sstream.close();
			
			if (append) {
				
				append_from_property(p);
			}
			else {
				
				read_from_property(p);
			}
			
		} catch (IOException e) {
			
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Preference key under which saveToPrefs stores the whole settings text.
	 */
	static String PREF_USER_STATE = "user_state";
	
	/**
	 * Stores the same text that saveToString produces, including its comment lines, which
	 * Properties.load skips when it is read back.
	 */
	void saveToPrefs(Prefs prefs, String versionStr) {
		
		String str = saveToString(versionStr);
		
		prefs.put(PREF_USER_STATE, str);
	}

	/**
	 * An absent or empty preference leaves the object unchanged. Otherwise it is a full,
	 * non-appending load.
	 */
	void loadFromPrefs(Prefs prefs) {
		
		String str = prefs.get(PREF_USER_STATE, "");
		
		if (str.length() > 0) {
			loadFromString(str, false);
		}
	}	
	
	/**
	 * Always writes the same path from MyUtils, so each autosave replaces the previous one.
	 */
	public void saveAutosave(String versionStr) {
		
		String fileName =  MyUtils.getAutosaveByparamsFilePath();
		
		save(fileName, versionStr);
	}

	/**
	 * Loads with this object as defaults, so a partial autosave file changes only the keys it
	 * contains.
	 */
	public void loadAutosave() {
		
		String fileName =  MyUtils.getAutosaveByparamsFilePath();
		
		File f = new File(fileName);
		if (f.exists()) {
			System.out.println("Loading autosave.byparms file: " + fileName);
			this.load(fileName, this);
		} else {
			System.out.println("Note: autosave.byparms not found: " + fileName);
		}
	}
	
	/**
	 * Checks only that the path exists. It neither reads the file nor checks that it can be read.
	 */
	public boolean isAutosaveExist() {

		String fileName =  MyUtils.getAutosaveByparamsFilePath();
		
		File f = new File(fileName);
		if (f.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts an optional minus sign, digits and an optional fraction with digits after the point.
	 * For example, "-12.5" is true, while "3.", ".5" and "+3" are false.
	 */
	public static boolean is_numeric(String str) {

		return str.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * True only for one or more whitespace characters. "" gives false because \s+ needs at least
	 * one.
	 */
	public static boolean is_whitespace(String str) {

		return str.matches("\\s+"); // Only white space
	}

	/**
	 * Returns the first match of the pattern, for example "23.3 sdf 12" gives "23.3". A string
	 * with no digits gives "".
	 */
	private static String get_number(String s) {

		Pattern pattern_number = Pattern.compile("(-?\\d+(.\\d+)?)");
		Matcher m = pattern_number.matcher(s);

		if (m.find()) {
			return m.group(1);
		}

		return "";
	}

	/**
	 * Collects every problem into one message, or "" when both paths are set. The fields must be
	 * non-null, since length() is called on them.
	 */
	public String validArguments() {
		
		String msg = "";
		
		if (this.msfiles.length() <= 0) {
			
			msg += "Missing spectra file. ";
		}

		if (this.dbfiles.length() <= 0) {
			
			msg += "Missing database file.";
		}

		return msg;
	}

	/**
	 * True for wildcard modes "1" and "2". A null value or "0" counts as disabled.
	 */
	public boolean wildCardEnabled() {

		if (this.wildcard_search != null) {
			return this.wildcard_search.matches(WILDCARD_SEARCH_UNMODIFIED) || this.wildcard_search.matches(WILDCARD_SEARCH_ALL);
		}
		else  {
			return false;
		}		
	}
	
	/**
	 * These checkbox tests treat null as off and accept only exactly "1" as on.
	 */
	public boolean disulfideEnabled() {

		return (this.disulfide_checkbox != null) && this.disulfide_checkbox.matches("1");
	}

	public boolean trisulfideEnabled() {

		return (this.trisulfide_checkbox != null) && this.trisulfide_checkbox.matches("1");
	}

	public boolean dssXlinkEnabled() {

		return (this.dss_xlink_checkbox != null) && this.dss_xlink_checkbox.matches("1");
	}

	public boolean customXlinkEnabled() {

		return (this.custom_xlink_checkbox != null) && this.custom_xlink_checkbox.matches("1");
	}

	/**
	 * True when any of the four crosslink kinds is enabled. makeRuleUserFriendlyStr uses it to
	 * decide whether to show the protein groups.
	 */
	public boolean xlinkEnabled() {

		return disulfideEnabled() || trisulfideEnabled() || dssXlinkEnabled() || customXlinkEnabled();
	}	

	/**
	 * Null or anything other than exactly "1" counts as off. When on, makeRule forces
	 * output_top_scores, output_report and schema_debug_level to 1.
	 */
	public boolean debugEnabled() {

		if (this.debug_checkbox != null) {
			return this.debug_checkbox.matches("1");
		}
		else  {
			return false;
		}		
	}
    
	/**
	 * Splits only on CRLF. Text with bare LF line breaks therefore arrives as one line in
	 * importFeatures.
	 */
	public UIDebugFeatures getUIDebugFeatures() {
		
		String[] additionalFeaturesList = this.features_text.split("\r\n");
		
		UIDebugFeatures debugFeatures = new UIDebugFeatures();		
		
		debugFeatures.importFeatures(additionalFeaturesList);
		
		return debugFeatures;
	}

	/**
	 * Formats one rule line. For example, key "cores" and value "4" give "cores = 4" followed by a
	 * newline.
	 */
	private String make_rule(String key, String value) {

		return key + " = " + value + "\n";
	}

	/**
	 * A non-numeric value gives 0, the provided-assignment mode. This also makes the converter
	 * builders add an MS level 2 filter.
	 */
	public int getPrecursorAssignmentIndex() {
		return MyUtils.toIntegerUnsafe(this.precursor_assignments, 0);
	}

	/**
	 * Builds the chunker rules. The chunk sizes, core count, chunking method and modification
	 * limits come first, then the allowed fragment list, then the raw extra text and the trimmed
	 * extra combine parameters.
	 */
	public String makeChunkRule(int cores) {

		String rule = "";

		rule += make_rule("min_chunk_size", this.min_chunk_size);
		rule += make_rule("max_chunk_size", this.max_chunk_size);
		rule += make_rule("cores", Integer.toString(cores));
		rule += make_rule("chunk_by_type", this.chunking_method);
		
		String fragList = "";
		
		int mti = Integer.parseInt(this.machine_type);
		
		// Maps machine type to the fragment list, for example 9 gives "cid,etd". Types 5 to 7 and
		// unknown types leave the list empty, so an empty fragments_allowed_list line is written.
		if (mti == 0) {
			
			// CID
			fragList = "cid";
			
		} else if (mti == 1) {
			// TOF-TOF
			fragList = "toftof";
			
		} else if (mti == 2) {
			
			// QTOF/HCD
			fragList = "hcd";
			
		} else if (mti == 3) {
			// ETD/ECD
			fragList = "etd";
			
		} else if (mti == 4) {
			// EThcD
			fragList = "ethcd";
			
		} else if (mti == 8) {
			
			// Both HCD, ETD
			fragList = "hcd,etd";
			
		} else if (mti == 9) {
			// Both CID, ETD
			fragList = "cid,etd"; 
			
		} else if (mti == 10) {
			// Both CID, HCD
			fragList = "cid,hcd";
			
		} else if (mti == 11) {
			// Both HCD, EThcD
			fragList = "hcd,ethcd";
		}
		
		rule += make_rule("fragments_allowed_list", fragList);

		rule += make_rule("common_modifications_max", this.common_max);
		rule += make_rule("rare_modifications_max", this.rare_max);

		// extra_text is appended verbatim, so its lines must already be in the chunker's rule
		// syntax.
		rule += this.extra_text + "\n";
		
		if (this.combyne_extra_params.trim().length() > 0) {
			rule += this.combyne_extra_params.trim() + "\n";			
		}
		
		return rule;
	}

	/**
	 * Builds the readable summary of the settings. Stored codes are turned into labels, for
	 * example digest type "2" becomes "Fully specific" and protein FDR "2" becomes "No Cutoff".
	 * Free texts are appended in sections, and the product version and registered name close the
	 * summary.
	 */
	public String makeRuleUserFriendlyStr(String versionStr) {

		String rule = "";

		rule += make_rule("Protein database", this.dbfiles);

		// Need help to move from internal format to user format
		if (this.combyne_fdr.trim().length() <= 0) {
			// A blank FDR means automatic cutting. Otherwise the value is shown with a percent
			// sign, for example "1" becomes "1%".
			rule += make_rule("Spectrum-level FDR", "Auto cut");
		}
		else {
			rule += make_rule("Spectrum-level FDR", this.combyne_fdr+"%");
		}
		
		rule += make_rule("Cleavage residues", this.digest_letters);

		// Codes outside the known set show as "Unknown" or "NA" rather than failing.
		if (this.digest_cutter_type.matches(DIGEST_CUTTER_TYPE_C_TERMINAL)) {
			rule += make_rule("Digest cutter", "C-terminal cutter");
		} else if (this.digest_cutter_type.matches(DIGEST_CUTTER_TYPE_N_TERMINAL)) {
			rule += make_rule("Digest cutter", "N-terminal cutter");

		} else if (this.digest_cutter_type.matches(DIGEST_CUTTER_TYPE_CN_TERMINAL)) {
			rule += make_rule("Digest cutter", "C-terminal & N-terminal cutter");

		} else {
			rule += make_rule("Digest cutter", "Unknown");
		}

		if (this.digest_type.matches(DIGEST_TYPE_NONSPECIFIC)) {
			rule += make_rule("Peptide termini", "Non specific");

		} else if (this.digest_type.matches(DIGEST_TYPE_SEMISPECIFIC)) {
			rule += make_rule("Peptide termini", "Semi specific");

		} else if (this.digest_type.matches(DIGEST_TYPE_FULLYSPECIFIC)) {
			rule += make_rule("Peptide termini", "Fully specific");

		} else if (this.digest_type.matches(DIGEST_TYPE_SEMISPECIFIC_NRAGGED)) {
			rule += make_rule("Peptide termini", "Semi specific N-ragged");

		} else if (this.digest_type.matches(DIGEST_TYPE_SEMISPECIFIC_CRAGGED)) {
			rule += make_rule("Peptide termini", "Semi specific C-ragged");
		} else {
			rule += make_rule("Peptide termini", "NA");
		}

		// "-1" is shown as allowing any number of missed cleavages, and any other value verbatim.
		if (this.maximum_missed_cleavages.matches("-1")) {
			rule += make_rule("Maximum number of missed cleavages", "Any missed cleavages (-1)");
		} else {
			rule += make_rule("Maximum number of missed cleavages", this.maximum_missed_cleavages);
		}

		// Dual modes 8 to 11 have no constant here, so their fragmentation type is shown as "NA".
		if (this.machine_type.matches(FRAGMENTATION_TYPE_CID)) {
			rule += make_rule("Fragmentation type", "CID low energy");
		} else if (this.machine_type.matches(FRAGMENTATION_TYPE_TOFTOF)) {
			rule += make_rule("Fragmentation type", "TOF-TOF");
		} else if (this.machine_type.matches(FRAGMENTATION_TYPE_QTOF_HCD)) {
			rule += make_rule("Fragmentation type", "QTOF / HCD");
		} else if (this.machine_type.matches(FRAGMENTATION_TYPE_ETD_ECD)) {
			rule += make_rule("Fragmentation type", "ETD / ECD");
		} else if (this.machine_type.matches(FRAGMENTATION_TYPE_ETHCD)) {
			rule += make_rule("Fragmentation type", "EThcD");
		} else if (this.machine_type.matches(FRAGMENTATION_TYPE_NETD)) {
			rule += make_rule("Fragmentation type", "NETD");
		} else if (this.machine_type.matches(FRAGMENTATION_TYPE_UVPD)) {
			rule += make_rule("Fragmentation type", "UVPD");
		} else if (this.machine_type.matches(FRAGMENTATION_TYPE_NUVPD)) {
			rule += make_rule("Fragmentation type", "NUVPD");
		} else {
			rule += make_rule("Fragmentation type", "NA");
		}

		// The "(literal version)" suffix marks a hard ppm cut.
		if (this.precursor_unit.matches(UNIT_PPM)) {

			if (this.precursor_ppm_hardcut.matches("1")) {
				rule += make_rule("Precursor tolerance", this.precursor_mass_error + " ppm (literal version)");
			} else {
				rule += make_rule("Precursor tolerance", this.precursor_mass_error + " ppm");
			}
		} else if (this.precursor_unit.matches(UNIT_DALTON)) {
			rule += make_rule("Precursor tolerance", this.precursor_mass_error + " Da");
		} else {
			rule += make_rule("Precursor tolerance", this.precursor_mass_error + " NA");
		}
		
		// With custom chunking, tolerances come from makeFragValue and dual modes list both
		// values. For example, type 8 shows an HCD and an ETD line. That path never shows the
		// hard-cut suffix, and the unit branches below are skipped.
		if (isCustomChunking()) {

			String fragValueOne = makeFragValue(this.fragment_unit, this.fragment_mass_error);
			String fragValueTwo = makeFragValue(this.fragment_unit2, this.fragment_mass_error2);

			int mti = Integer.parseInt(this.machine_type);
			
			if (mti == 8) {
				
				rule += make_rule("Fragment tolerance(HCD)", fragValueOne);
				rule += make_rule("Fragment tolerance(ETD)", fragValueTwo);
			} else if (mti == 9) {
				
				rule += make_rule("Fragment tolerance(CID)", fragValueOne);
				rule += make_rule("Fragment tolerance(ETD)", fragValueTwo);
			} else if (mti == 10) {
				
				rule += make_rule("Fragment tolerance(CID)", fragValueOne);
				rule += make_rule("Fragment tolerance(HCD)", fragValueTwo);
			} else if (mti == 11) {
				
				rule += make_rule("Fragment tolerance(HCD)", fragValueOne);
				rule += make_rule("Fragment tolerance(EThCD)", fragValueTwo);
			} else {
				
				rule += make_rule("Fragment tolerance", fragValueOne);
			}
		} else if (this.fragment_unit.matches(UNIT_PPM)) {

			if (this.fragment_ppm_hardcut.matches("1")) {
				rule += make_rule("Fragment tolerance", this.fragment_mass_error + " ppm (literal version)");
			} else {
				rule += make_rule("Fragment tolerance", this.fragment_mass_error + " ppm");
			}
		} else if (this.fragment_unit.matches(UNIT_DALTON)) {
			rule += make_rule("Fragment tolerance", this.fragment_mass_error + " Da");
		} else {
			rule += make_rule("Fragment tolerance", this.fragment_mass_error + " NA");
		}

		// Same charge selection as in makeRule. Here, though, the fallback list is shown for
		// replace-all too, where makeRule writes the raw, possibly empty, text as the replacement.
		int apply_charges_index_val = MyUtils.toIntegerUnsafe(this.apply_charges_index, -1);
		
		String chargeListStr = this.apply_charges_text.trim();
		
		if (this.apply_charges_text.trim().length() <= 0) {
			
			// For different machine types be different
			chargeListStr = getDefaultUnassignedChargeList();
		}
		
		if (APPLY_CHARGES_INDEX_REPLACE_ALL == apply_charges_index_val) {
			
			rule += "Charges applied to all spectra:= " + chargeListStr + "\n";
		}
		else if (APPLY_CHARGES_INDEX_REPLACE_UNASSIGNED == apply_charges_index_val) {
			
			rule += "Charges applied to charge-unassigned spectra:= " + chargeListStr + "\n";
		}
		else if (APPLY_CHARGES_INDEX_APPEND_ALL == apply_charges_index_val) {
			
			rule += "Charges appended to all spectra:= " + chargeListStr + "\n";
		}
		else {
			
			// A non-numeric or out-of-range index is reported as no charges applied.
			rule += "Charges applied:= None\n";
		}

		if (this.precursor_mass_max.trim().length() > 0) {
			rule += make_rule("Precursor mass max", this.precursor_mass_max);
		}

		if (this.msconvert_filter.trim().length() > 0) {
			rule += make_rule("Custom msconvert filter:", this.msconvert_filter);
		}

		String nglycan_str = "None";
		String oglycan_str = "None";

		// Glycan checkbox values 1 and 2 map to two database choices. Any other value shows
		// "None".
		if (this.n_glycan_checkbox.matches("1")) {
			nglycan_str = "Common human";
		} else if (this.n_glycan_checkbox.matches("2")) {
			nglycan_str = "Mammalian";
		}

		if (this.o_glycan_checkbox.matches("1")) {
			oglycan_str = "Small";
		} else if (this.o_glycan_checkbox.matches("2")) {
			oglycan_str = "Large";
		}
		
		rule += make_rule("N-glycan search", nglycan_str);
		rule += make_rule("O-glycan search", oglycan_str);		

		String offbyx_str = "unknown";
		// Maps the isotope error index to its offsets. For example, the default "3" gives
		// "-2,-1,0,+1,+2" and non-numeric text gives "No error check", while negative values stay
		// "unknown".
		int off_by_x_index = MyUtils.toIntegerUnsafe(this.off_by_one, 0);
		if (off_by_x_index == 0) {
			offbyx_str = "No error check";
		} else if (off_by_x_index == 1) {
			offbyx_str = "+1,+2";
		} else if (off_by_x_index == 2) {
			offbyx_str = "+1,+2,...";
		} else if (off_by_x_index == 3) {
			offbyx_str = "-2,-1,0,+1,+2";
		} else if (off_by_x_index == 4) {
			offbyx_str = "...,-2,-1,0,+1,+2,...";
		} else if (off_by_x_index > 4) {
			// Indexes above 4 are shown by number.
			offbyx_str = "Off-by-x index of " + off_by_x_index;
		}
		
		rule += make_rule("Off by x isotopes", offbyx_str);
		
		if (this.add_contaminants.matches("1")) {
			rule += make_rule("Contaminants added", "true");
		} else {
			rule += make_rule("Contaminants added", "false");
		}

		if (this.add_decoys.matches("1")) {
			rule += make_rule("Decoys added", "true");
		} else {
			rule += make_rule("Decoys added", "false");
		}

		rule += "%Additional parameters:\n";

		// Any value other than exactly "0" is shown as true here. The rule texts below, though,
		// are included only for exactly "1".
		rule += make_rule("Disulfide Enable", this.disulfide_checkbox.matches("0") ? "false" : "true");
		rule += make_rule("Trisulfide Enable", this.trisulfide_checkbox.matches("0") ? "false" : "true");
		rule += make_rule("DSS Crosslink Enable", this.dss_xlink_checkbox.matches("0") ? "false" : "true");
		rule += make_rule("Custom Crosslink Enable", this.custom_xlink_checkbox.matches("0") ? "false" : "true");

		if (this.xlinkEnabled()) {		
			rule += make_rule("Disulfide protein groups", this.disulfide_protein_groups);
		}
		
		// The decoy crosslink settings are listed only when decoy crosslinks are on.
		if (this.xlink_decoys_checkbox != null && this.xlink_decoys_checkbox.matches("1")) {

			rule += make_rule("xlink_decoys_checkbox", this.xlink_decoys_checkbox);
			rule += make_rule("xlink_decoys_mass_offset", this.xlink_decoys_mass_offset);
		}

		// Only the exact values "1" and "2" are shown as themselves, and anything else as "0".
		if (this.wildcard_search.matches(WILDCARD_SEARCH_UNMODIFIED)) {
			rule += make_rule("Wildcard Enable", "1");
		}
		else if (this.wildcard_search.matches(WILDCARD_SEARCH_ALL)) {
			rule += make_rule("Wildcard Enable", "2");			
		}
		else {
			rule += make_rule("Wildcard Enable", "0");			
		}
		
		if (this.wildCardEnabled()) {
			
			rule += make_rule("Wildcard min", this.wildcard_min_mass);
			rule += make_rule("Wildcard max", this.wildcard_max_mass);
			rule += make_rule("Wildcard delta", this.wildcard_delta);
		}
		
		if ((this.wildcard_residues != null) && (this.wildcard_residues.length() > 0)) {
			rule += make_rule("Wildcard residues", this.wildcard_residues);
		}

		// Auto mode is shown as "Auto" instead of the internal marker value.
		if (this.combyne_auto_score.matches("1")) {
			rule += make_rule("Combyne cut off score", "Auto");			
		}
		else {
			rule += make_rule("Combyne cut off score", this.combyne_min_score);
		}
		
		// In this case we return the text of the combo box
		if (this.protein_fdr_pulldown.matches("0")){
			// Same mapping as the -a argument of getCombyneCommandline: "0" is 1%, "1" is 2%, "2"
			// is no cutoff.
			rule += make_rule("Protein FDR cutoff", "1%");
		}
		else if (this.protein_fdr_pulldown.matches("1")) {
			rule += make_rule("Protein FDR cutoff", "2%");
		}
		else if (this.protein_fdr_pulldown.matches("2")) {
			rule += make_rule("Protein FDR cutoff", "No Cutoff");
		}
		else {
			rule += make_rule("Protein FDR cutoff", "Unknown value");
		}

		if (this.focused_database_checkbox.matches("1")) {
			rule += make_rule("Focused DB created", "true");
		} else {
			rule += make_rule("Focused DB created", "false");
		}

		if (this.export_mzIdentML_checkbox.matches("1")) {
			rule += make_rule("Export mzIdentML", "true");
		} else {
			rule += make_rule("Export mzIdentML", "false");
		}
		
		// Falls back to score version 1 when the value isn't a number
		if (this.score_version.trim().length() > 0) {
			
			int sv = MyUtils.toIntegerUnsafe(this.score_version, 1);
			
			rule += make_rule("Score version", ""+sv);
		}
		
		// Writes the internal flag value, the index plus one, as makeRule does.
		// precursor_mass_error must parse as a float or this throws NumberFormatException.
		if (this.precursor_assignments.trim().length() > 0) {
			
			rule += make_rule("precursor_assignment_flags", ""+(getPrecursorAssignmentIndex()+1));
			
			float parent_error = Float.parseFloat(this.precursor_mass_error.trim());
			
			rule += make_rule("po_NumberMonosReturn", this.maximum_number_of_precursors);			
		}

		// Only when the recalibration coefficients match the spectra file
		if (Utils.recalFilenameMatches(this.recal_coeffs, this.msfiles)) {
			
			String recalOptionFriendlyText = "Unknown";
			
			// Each option is compared exactly with equals. A value outside "0" to "3" keeps the
			// text "Unknown".
			if(this.recal_option.equals(RECAL_OPTION_NO_RECAL)) {
				recalOptionFriendlyText = RECAL_OPTION_NO_RECAL_FRIENDLY_TEXT;
			}
			
			if(this.recal_option.equals(RECAL_OPTION_RECAL_FRAGMENTS_ONLY)) {
				recalOptionFriendlyText = RECAL_OPTION_RECAL_FRAGMENTS_ONLY_FRIENDLY_TEXT;
			}
			
			if(this.recal_option.equals(RECAL_OPTION_RECAL_PRECURSOR_ONLY)) {
				recalOptionFriendlyText = RECAL_OPTION_RECAL_PRECURSOR_ONLY_FRIENDLY_TEXT;
			}
			
			if(this.recal_option.equals(RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR)) {
				recalOptionFriendlyText = RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR_FRIENDLY_TEXT;
			}
			
			rule += make_rule("Recalibration option", recalOptionFriendlyText);

			/*
			<recal_coeffs>
			<MSMS_data_file_coeffs>
			
			<model>7_05-6hc7+cpXE_apply</model>
			<model_version>4</model_version>
			<precursor_coeff_m00>7.96617e-08</precursor_coeff_m00>
			<precursor_coeff_m11>0.999983</precursor_coeff_m11>
			<precursor_coeff_m22>3.6182e-08</precursor_coeff_m22>
			
			<fragment_coeff_m00 type="array">_   -1.30228e-08  -6.10517e-09 </fragment_coeff_m00>
			<fragment_coeff_m11 type="array">_   1   0.99997287  0.99998087 </fragment_coeff_m11>
			<fragment_coeff_m22 type="array">_   1.5635e-10   7.07122e-11  </fragment_coeff_m22>
			
			</MSMS_data_file_coeffs>
			</recal_coeffs>
			*/		
			
			String coeffs = Utils.findSection(this.recal_coeffs, "MSMS_data_file_coeffs");
			
			// Each coefficient is taken from its own section inside the MSMS_data_file_coeffs
			// section.
			rule += make_rule("Precursor recalibration coefficient m00", Utils.findSection(coeffs, "precursor_coeff_m00"));
			rule += make_rule("Precursor recalibration coefficient m11", Utils.findSection(coeffs, "precursor_coeff_m11"));
			rule += make_rule("Precursor recalibration coefficient m22", Utils.findSection(coeffs, "precursor_coeff_m22"));

			rule += make_rule("Fragment recalibration coefficient m00", Utils.findSection(coeffs, "fragment_coeff_m00"));
			rule += make_rule("Fragment recalibration coefficient m11", Utils.findSection(coeffs, "fragment_coeff_m11"));
			rule += make_rule("Fragment recalibration coefficient m22", Utils.findSection(coeffs, "fragment_coeff_m22"));
		}
		
	    if (this.lock_mass_list.trim().length() > 0) {
	    	rule += make_rule("Lock mass list", this.lock_mass_list.trim());
	    }
	    
	    // Only the database-size condition is tested here, while makeRule also turns quick rejects
	    // off for machine types 5 and 7.
	    if (Brataza.fastaSize <= fastaSizeMaxToDisableQuickReject) {
	    	rule += make_rule("do_quick_rejects", "0");
	    }
	    
		rule += "%Modification searches:\n";

		rule += make_rule("common_modifications_max", this.common_max);
		rule += make_rule("rare_modifications_max", this.rare_max);

		rule += "%Fixed and variable modifications:\n";

		rule += this.mod_text + "\n";

		rule += "%Glycan modifications:\n";

		rule += this.glycan_text + "\n";
		
		if (this.enable_promote_score_nglycan.length() > 0) {
			
			rule += make_rule("Show all N-glycopeptides", this.enable_promote_score_nglycan);
		}

		rule += "%Addition parameters:\n";

		rule += this.extra_text + "\n";

		if (this.disulfideEnabled()) {
			rule += "%Disulfide rules:\n";
			rule += this.disulfide_text + "\n";
		}

		if (this.trisulfideEnabled()) {
			rule += "%Trisulfide rules:\n";
			rule += this.trisulfide_text + "\n";
		}

		if (this.dssXlinkEnabled()) {
			rule += "%DSS crosslink rules:\n";
			rule += this.dss_xlink_text + "\n";
		}

		if (this.customXlinkEnabled()) {
			rule += "%Custom crosslink rules:\n";
			rule += this.custom_xlink_text + "\n";
		}

		if (this.combyne_extra_params.trim().length() > 0) {
			rule += "%Extra combyne parameters:\n";
			rule += this.combyne_extra_params.trim();
		}

		rule += "\n";
		
		// Closes the summary with the product version passed in and the trimmed name held in
		// Brataza.activation_name.
		rule += make_rule("Product Version", versionStr);
		rule += make_rule("Registered to", Brataza.activation_name.trim());

		if (debugEnabled()) {

			rule += make_rule("Debug", "On");
		}

		return rule;
	}

	/**
	 * Rules for the MS filter step: only the modification and extra texts, each under its "%"
	 * header.
	 */
	public String makeFilterMsRule() {

		String rule = "";

		rule += "%mod_text:\n";

		rule += this.mod_text + "\n";

		rule += "%extra_text:\n";

		rule += this.extra_text + "\n";

		return rule;
	}

	/**
	 * Search command for the non-SQLite layout. The activation code is added only when non-empty.
	 * The rules file and results folder are relative names, resolved in the started process's
	 * working directory.
	 */
	public CommandLine getBratazaCommandline(Activation activation) {

		String bin = MyUtils.getBratazaBin();
		
		CommandLine cmdLine = new CommandLine(bin);
		
		String code = activation.getActivationCode();

		// An empty activation code omits the -a pair entirely.
		if (code.length() > 0) {
			cmdLine.addArgument("-a");
			cmdLine.addArgument(code);
		}
		
		cmdLine.addArgument("-U");
		cmdLine.addArgument("rules.txt");
		cmdLine.addArgument("-A");
		cmdLine.addArgument("Results");
		cmdLine.addArgument(this.msfiles);
		cmdLine.addArgument(this.newFastaLocation);

		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}

	/**
	 * Search command for one chunk over the SQLite files. The chunk number and the SQLite switches
	 * go in as -X key=value pairs, and the spectra input depends on the schema version.
	 */
	public CommandLine getBratazaSqliteCommandline(Activation activation, int chunk_number, int start_id, int end_id) {

		String bin = MyUtils.getBratazaBin();
		CommandLine cmdLine = new CommandLine(bin);

		String code = activation.getActivationCode();

		if (code.length() > 0) {
			cmdLine.addArgument("-a");
			cmdLine.addArgument(code);
		}

		cmdLine.addArgument("-U");
		cmdLine.addArgument("rules.txt");
		cmdLine.addArgument("-A");
		cmdLine.addArgument("Results");
		
		cmdLine.addArgument("-X");
		cmdLine.addArgument("chunk_id=" + chunk_number);
		
		cmdLine.addArgument("-X");
		cmdLine.addArgument("use_sqlite=1");
		
		cmdLine.addArgument("-X");
		cmdLine.addArgument("output_sqlite=1");

		// Schema version 2 with the default chunking passes the spectra id range. With custom
		// chunking no range is passed.
		if (this.isSchemaVersion2()) {
			
			if (!this.isCustomChunking()) {
				
				boolean use_queries = false;
				
				if (use_queries) {
					// array index
					cmdLine.addArgument("-X");
					cmdLine.addArgument("queries_id_begin=" + start_id); 

					cmdLine.addArgument("-X");
					cmdLine.addArgument("queries_id_end=" + end_id);
				}
				else {

					cmdLine.addArgument("-X");
					cmdLine.addArgument("spectra_id_begin=" + start_id); 

					cmdLine.addArgument("-X");
					cmdLine.addArgument("spectra_id_end=" + end_id);
				}
			}
			
			// The query file is addressed one directory above the working directory, for example
			// "../queries.byqrs" on Unix.
			cmdLine.addArgument(".." + File.separatorChar + BYQueriesFilenameStr);
			
		} else {
			
			// Schema version 1 always passes the spectra id range and the converted spectra file.
			cmdLine.addArgument("-X");
			cmdLine.addArgument("spectra_id_begin=" + start_id);
			
			cmdLine.addArgument("-X");
			cmdLine.addArgument("spectra_id_end=" + end_id);
			
			cmdLine.addArgument(this.getSqliteSpectraName());
		}

		cmdLine.addArgument(this.newFastaLocation);

		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}
	
	/**
	 * True when msfiles is a .d directory holding a file whose name ends in analysis.tdf, in any
	 * case.
	 */
	public boolean isBrukerTims() {
		
		return isBrukerTims(msfiles);
	}
	
	/**
	 * These extension tests ignore case and require that the path is not a directory.
	 */
	private static boolean isShimadzu(String path) {

		return path.toLowerCase().endsWith(".lcd") && !new File(path).isDirectory();
	}
	
	private static boolean isMsFaux(String path){
		
		return path.toLowerCase().endsWith(".msfaux") && !new File(path).isDirectory();
	}
	
	private static boolean isWiff(String path) {

		return path.toLowerCase().endsWith(".wiff") && !new File(path).isDirectory();
	}

	private static boolean isWiff2(String path) {

		return path.toLowerCase().endsWith(".wiff2") && !new File(path).isDirectory();
	}
	
	/**
	 * Lists the .d directory and returns true at the first entry ending in analysis.tdf.
	 */
	private static boolean isBrukerTims(String path) {
		
		if (path.toLowerCase().endsWith(".d") && new File(path).isDirectory()) {
			String files[] = new File(path).list();
			
			for(String file : files){
			    if (file.toLowerCase().endsWith("analysis.tdf")) {
			    	
			    	return true;
			    }
			}
		}
		
		return false;
	}	

	/**
	 * Checked only after the TIMS test, so a .d folder holding both analysis.tdf and analysis.baf
	 * counts as TIMS, not BAF.
	 */
	private static boolean isBrukerBaf(String path) {
		
		if (isBrukerTims(path)) {
			return false;
		}

		if (path.toLowerCase().endsWith(".d") && new File(path).isDirectory()) {
			String files[] = new File(path).list();
			
			for(String file : files){
			    if (file.toLowerCase().endsWith("analysis.baf")) {
			    	
			    	return true;
			    }
			}
		}
		
		return false;
	}
	
	/**
	 * Chooses a spectra converter, and the order of the tests matters. For example, ".mgf" uses
	 * the built-in converter even when MyUtils asks for the other converter for all files. A
	 * .byspec2 input returns null, meaning no conversion, only when that setting is off, so
	 * callers must handle null.
	 */
	public CommandLine getConvertSpectraToSqliteCommandline() {

		boolean useQTCForAll = MyUtils.useQtcConverterForAll();

		boolean useQTCForBaf = MyUtils.useQtcConverterForBrukerBaf();
				
		// These formats always use getPmiMsconvertCommandLine, whatever the MyUtils settings say.
		if (isShimadzu(this.msfiles)
				|| isBrukerTims(this.msfiles)
				|| isWiff2(this.msfiles)
				|| isMsFaux(this.msfiles)				
			) {
			
			return getPmiMsconvertCommandLine(ionMobilityOptions);
		}
		else if (useQTCForBaf && isBrukerBaf(this.msfiles)) {
			
			return getPmiMsconvertCommandLine(ionMobilityOptions);
		}
		else if (this.msfiles.toLowerCase().endsWith(".mgf")) {

			// MGF input is converted by the search binary itself, not by an external converter.
			return getConvertMgfSpectraToSqliteCommandline();
		}
		else if (this.msfiles.toLowerCase().endsWith(".raw") && (new File(this.msfiles).isDirectory())) {

			return getWatersReaderCommandLine();
		}
		else if (useQTCForAll) {

			// Reached only for inputs not matched above, for example a .byspec2 or .wiff file when
			// the setting is on.
			return getPmiMsconvertCommandLine(ionMobilityOptions);
		}
		else if (this.msfiles.toLowerCase().endsWith(".byspec2")) {

			// Already converted, nothing to run
			return null;
		}
		else {
			
			// The default converter for every other input.
			return getPwizMsconvertCommandLine();
		}
	}
	
	/**
	 * Schema version 2 uses --make_byspec and schema version 1 uses --make_spectra_sqlite. Both
	 * read msfiles and write to getSqliteSpectraName.
	 */
	public CommandLine getConvertMgfSpectraToSqliteCommandline() {

		String bin = MyUtils.getBratazaBin();
		
		CommandLine cmdLine = new CommandLine(bin);
		
		if (this.isSchemaVersion2()) {
			cmdLine.addArgument("--make_byspec");
			cmdLine.addArgument(this.msfiles);
			cmdLine.addArgument(getSqliteSpectraName());
		}
		else {
			cmdLine.addArgument("--make_spectra_sqlite");
			cmdLine.addArgument(this.msfiles);
			cmdLine.addArgument(this.getSqliteSpectraName());
		}

		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}

	/**
	 * Builds the converter command, which writes the spectra file named by getSqliteSpectraName.
	 * Peak picking is chosen from centroid_prefer_type. A non-blank msconvert_filter replaces all
	 * filter arguments.
	 */
	public CommandLine getPwizMsconvertCommandLine() {
		
		CommandLine cmdLine = new CommandLine(MyUtils.getMsconvertBin());
		
		cmdLine.addArgument("--byspec");
		cmdLine.addArgument(this.msfiles);
		cmdLine.addArgument("--outfile");
		
		// The output is split into file name and directory. For example, "C:\work\run.byspec2"
		// gives the name "run.byspec2" and the directory "C:/work/", with backslashes turned into
		// forward slashes.
		cmdLine.addArgument(FilenameUtils.getName(getSqliteSpectraName()));
		
		cmdLine.addArgument("-o");
		
		cmdLine.addArgument(FilenameUtils.getFullPath(getSqliteSpectraName()).replaceAll("\\\\", "/"));
		
		// The default picker applies to vendor mode 0, auto mode for non-.wiff files and mode 3.
		// With defaults, the custom filter is "peakPicking gauss:0.01:0:1000 1-".
		String peakPickingFilterStr = "peakPicking true 1-";
		String peakPickingFilterCustomStr = "peakPicking gauss:" + this.centroid_width_val + ":" + this.centroid_width_type + ":" + this.centroid_topk + " 1-";
		
		
		// Mode 1 always uses the custom picker, and auto mode uses it only for .wiff files.
		if (this.centroid_prefer_type.trim().equals(String.valueOf(CentroidPreferType_Custom))) {
			
			peakPickingFilterStr = peakPickingFilterCustomStr;
		}
		
		// Auto mode uses the custom centroiding for WIFF files
		if (this.centroid_prefer_type.trim().equals(String.valueOf(CentroidPreferType_Auto)) && this.msfiles.toLowerCase().endsWith(".wiff")) {
			
			peakPickingFilterStr = peakPickingFilterCustomStr;
		}
		
		System.out.println("peakPickingFilterStr=" + peakPickingFilterStr);
		
		// Each semicolon-separated, non-blank piece becomes its own argument, so "--filter;msLevel
		// 2-" gives two arguments. The peak picking and MS level filters below are then not added.
		if (this.msconvert_filter.trim().length() > 0) {
			String[] list = this.msconvert_filter.split(";");
			
			for (int i = 0; i < list.length; i++) {
				String str = list[i];

				if (str.trim().length() > 0) {
					cmdLine.addArgument(str);
				}
			}
		} else {

			// Both branches add peak picking. Index 0 (provided precursor assignments) also keeps
			// only MS level 2 and above.
			if (getPrecursorAssignmentIndex() > 0) {
				
				cmdLine.addArgument("--filter");
				cmdLine.addArgument(peakPickingFilterStr);				
			}
			else {
			
				cmdLine.addArgument("--filter");
				cmdLine.addArgument(peakPickingFilterStr);
			
				cmdLine.addArgument("--filter");
				cmdLine.addArgument("msLevel 2-");
			}
		}

		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}
	
	/**
	 * Builds the alternative converter command. Centroid options, an MS level limit and any extra
	 * options come before the output and input paths.
	 */
	public CommandLine getPmiMsconvertCommandLine(String[] additionalOptions) {
		
		CommandLine cmdLine = new CommandLine(MyUtils.escapeFilesystemPath(MyUtils.getPmiMsconvertBin()));

		cmdLine.addArgument("--centroid");
		
    	// Custom mode 1 always passes width:type:topk, for example "0.01:0:1000". Auto mode passes
    	// it only for .wiff and .wiff2 files, so the options appear at most once.
    	if (this.centroid_prefer_type.trim().equals(String.valueOf(CentroidPreferType_Custom)))
    	{
    		cmdLine.addArgument("--centroid-options");
    		cmdLine.addArgument(this.centroid_width_val + ":" + this.centroid_width_type + ":" + this.centroid_topk);
    	}

    	if (this.centroid_prefer_type.trim().equals(String.valueOf(CentroidPreferType_Auto)) && (isWiff(this.msfiles)||isWiff2(this.msfiles)))
    	{
    		cmdLine.addArgument("--centroid-options");
    		cmdLine.addArgument(this.centroid_width_val + ":" + this.centroid_width_type + ":" + this.centroid_topk);
    	}
    	
		// As in the other converter, index 0 restricts output to MS level 2 and above.
		if (getPrecursorAssignmentIndex() == 0) {
			
			cmdLine.addArgument("--msLevel");
			cmdLine.addArgument("2-");
		}

		// Extra options are added verbatim and in order. A null array adds nothing.
		if (additionalOptions != null) {
			
			for (int i = 0; i < additionalOptions.length; i++) {
				String option = additionalOptions[i];

				cmdLine.addArgument(option);
			}
		}
		
		int max_len = 80;

		cmdLine.addArgument("--output");
		String outputFilename = FilenameUtils.getFullPath(getSqliteSpectraName());
		
		// The output sits in the folder of getSqliteSpectraName, under the spectra name passed
		// through Utils.ShortenString with a limit of 80, with .byspec2 added.
		outputFilename += Utils.ShortenString(getSpectraName(), max_len) + ".byspec2";
		cmdLine.addArgument(MyUtils.escapeFilesystemPath(outputFilename));
		
		// Escaped so that spaces in the path are kept
		cmdLine.addArgument(MyUtils.escapeFilesystemPath(this.msfiles));
		
		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}
	
	/**
	 * Builds the reader command for .raw directory input. Fixed switches come first, then the
	 * centroid settings from this object, then input and output paths.
	 */
	public CommandLine getWatersReaderCommandLine() {

		CommandLine cmdLine = new CommandLine(MyUtils.getWatersReaderBin());		

		cmdLine.addArgument("-r");

		cmdLine.addArgument("-t");
		cmdLine.addArgument("1");
		
		cmdLine.addArgument("-n");
		cmdLine.addArgument("0");

		cmdLine.addArgument("-d");
		cmdLine.addArgument("0");

		cmdLine.addArgument("-l");
		cmdLine.addArgument("100");

		// Uncertainty value
		cmdLine.addArgument("-uv");
		cmdLine.addArgument(this.centroid_width_val);
		
		// Uncertainty factor
		cmdLine.addArgument("-uf");
		
		// Width type "0" maps to c and "1" to s. Every other value, including "2", maps to l.
		if (this.centroid_width_type.trim().equals(String.valueOf(UncertantScale_ConstantUncertainty))) {
			cmdLine.addArgument("c");
		}
		else if (this.centroid_width_type.trim().equals(String.valueOf(UncertantScale_SquareRootUncertainty))) {
			cmdLine.addArgument("s");
		}
		else {
			cmdLine.addArgument("l");
		}
		
		// User top intensity peaks
		cmdLine.addArgument("-ut");
		cmdLine.addArgument(this.centroid_topk);

    	// Intensity adjustment is on only for centroid mode 3. All other modes pass 0.
    	if (this.centroid_prefer_type.trim().equals(String.valueOf(CentroidPreferType_Custom_AdjustIntensity)))
    	{
    		cmdLine.addArgument("-ua");
    		cmdLine.addArgument("1");
    	}
    	else
    	{
    		cmdLine.addArgument("-ua");
    		cmdLine.addArgument("0");    		
    	}
		
		cmdLine.addArgument("-i");
		cmdLine.addArgument(this.msfiles);

		cmdLine.addArgument("-o");
		cmdLine.addArgument(this.getSqliteSpectraName());

		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}

	/**
	 * Builds a check-only reader command with the input path and no output file.
	 */
	public CommandLine getWatersReaderMseCheckCommandLine() {

		CommandLine cmdLine = new CommandLine(MyUtils.getWatersReaderBin());		

		cmdLine.addArgument("--check_mse");

		cmdLine.addArgument("-i");
		cmdLine.addArgument(this.msfiles);

		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}

	/**
	 * Copies the already converted spectra file into the work folder under its own name. Returns
	 * Utils.copyFile's result.
	 */
	public boolean copyByspec2() {

		return Utils.copyFile(this.msfiles,
				getWorkfolderString() + File.separatorChar + FilenameUtils.getName(this.msfiles), true);
	}

	/**
	 * Asks the search binary for the number of spectra in the converted file.
	 */
	public CommandLine getSpectraNumberCommandLine() {

		String bin = MyUtils.getBratazaBin();
		CommandLine cmdLine = new CommandLine(bin);

		cmdLine.addArgument("--get_spectra_size");
		cmdLine.addArgument(this.getSqliteSpectraName());

		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}
	
	/**
	 * Schema version 2 builds the query file from the converted spectra and rules.txt. Other
	 * schemas only count spectra, since they have no query file.
	 */
	public CommandLine getMakeByqrsCommandLine() {

		if (this.isSchemaVersion2()) {
			
			String execbin = MyUtils.getBratazaBin();
			CommandLine cmdLine = new CommandLine(execbin);
			
			cmdLine.addArgument("--make_byqrs");
			cmdLine.addArgument(this.getSqliteSpectraName());
			cmdLine.addArgument("rules.txt");
			cmdLine.addArgument("queries.byqrs");
			
			System.err.println("Command:");
			System.err.println(cmdLine.toString());

			return cmdLine;
			
		} else {
			
			return getSpectraNumberCommandLine();
		}
	}
	
	/**
	 * Selects which job getMakeProcessor builds a command for.
	 */
	public enum ProcessorRunType {
	    ComputePrecursorChargeMass,
	    ComputeLockMassCalibrate,
	    ComputeFilterMS
	}
	
	/**
	 * Returns null when the processor binary is not an executable file, so callers must check
	 * before running.
	 */
	public CommandLine getMakeProcessor(ProcessorRunType type) {

		String execbin = MyUtils.getProcessorBin();
		
		// A missing binary leaves the step out instead of failing later when the command runs.
		if (!MyUtils.hasExecutableFile(execbin)) {
			
			return null;
		}
		
		CommandLine cmdLine = new CommandLine(execbin);

		if (type == ProcessorRunType.ComputePrecursorChargeMass) {
		
			cmdLine.addArgument(this.getSqliteSpectraName());
			cmdLine.addArgument("rules.txt");

		} else if (type == ProcessorRunType.ComputeLockMassCalibrate) {

			cmdLine.addArgument("--mzcalibrate");
			cmdLine.addArgument(this.getSqliteSpectraName());
			cmdLine.addArgument("rules.txt");

		} else {

			cmdLine.addArgument("--ms_filter");
			cmdLine.addArgument(this.getSqliteSpectraName());
			// The filter step reads the converted spectra and writes the result beside them with a
			// .tmp suffix.
			cmdLine.addArgument(this.getSqliteSpectraName() + ".tmp");
			cmdLine.addArgument("filter_ms_rules.txt");
		}

		return cmdLine;
	}

	/**
	 * Builds the database conversion command and, as a side effect, records the output path.
	 * getCombyneCommandline needs that path for schema version 2, so this method must be called
	 * first.
	 */
	public CommandLine getConvertFastaToSqliteCommandline(String outputFastaSqliteFilename) {

		String bin = MyUtils.getBratazaBin();
		
		CommandLine cmdLine = new CommandLine(bin);

		// Stored before the command is built, so the path is set even if the command is never run.
		this.newFastaSqliteLocation = outputFastaSqliteFilename;
		
		if (this.isSchemaVersion2()) {
			
			// Make byprot
			cmdLine.addArgument("--make_byprot");
		}
		else {
			
			// Make bypdb
			cmdLine.addArgument("--make_protein_sqlite");
		}
		
		cmdLine.addArgument(this.newFastaLocation);
		
		cmdLine.addArgument(outputFastaSqliteFilename);

		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}

	/**
	 * Both inputs are relative names resolved in the chunker's working directory.
	 */
	public CommandLine getChunkerCommandline() {

		String bin = MyUtils.getChunkerBin();
		CommandLine cmdLine = new CommandLine(bin);

		cmdLine.addArgument(BYQueriesFilenameStr);

		cmdLine.addArgument("chunk_rules.txt");

		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}

	/**
	 * Returns the converted spectra path for the active schema. For schema version 2 it is the
	 * work folder plus the spectra name, with .byspec2 added when msfiles is not already a
	 * .byspec2 file. Schema version 1 adds .byspec to the name, and with neither schema msfiles is
	 * returned unchanged.
	 */
	public String getSqliteSpectraName() {
		
		int max_len = 80;
		
		if (this.isSchemaVersion2()) {
			
			// An input that is already .byspec2 keeps its name unshortened, matching the file that
			// copyByspec2 places in the work folder.
			if (!this.msfiles.endsWith(".byspec2")) {
				
				return Utils.join(getWorkfolderString(), Utils.ShortenString(getSpectraName(),max_len)+".byspec2");
			}
			
			return Utils.join(getWorkfolderString(), getSpectraName());
		}
		
		// The schema version 1 name is not shortened, unlike the schema version 2 name.
		if (this.isSchemaVersion1())
			return Utils.join(getWorkfolderString(), getSpectraName() + ".byspec");

		return this.msfiles;
	}

	/**
	 * Returns "" while workfolder is null.
	 */
	private String getWorkfolderString() {

		if (this.workfolder != null)
			return this.workfolder.getAbsolutePath();

		return "";
	}
	
	/**
	 * For example, "db.fasta" gives "db.fasta.2.bypdb" under schema version 2 and "db.fasta.bypdb"
	 * otherwise.
	 */
	public String makeSqliteFastaFilename(String filename) {

		if (this.isSchemaVersion2()) {
			return filename + ".2.bypdb";
		}

		return filename + ".bypdb";
	}
	
	/**
	 * All inputs and the merged output are joined under the given folder. The query file, rules
	 * and result names are fixed.
	 */
	public CommandLine getBratazaMergeCommandline(String workfolder_objs_str) {

		String bin = MyUtils.getBratazaBin();

		CommandLine cmdLine = new CommandLine(bin);

		cmdLine.addArgument("--make_merged_bypqms");
		cmdLine.addArgument(workfolder_objs_str);
		cmdLine.addArgument(Utils.join(workfolder_objs_str, "queries.byqrs"));
		cmdLine.addArgument(Utils.join(workfolder_objs_str, "mergedResults.byrslt"));
		cmdLine.addArgument(Utils.join(workfolder_objs_str, "rules.txt"));

		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}
	
	/**
	 * Builds the combine command. The FDR and score cut come first, then the protein FDR code,
	 * cleavage residues and optional focused database, then the rules file, inputs and databases.
	 */
	public CommandLine getCombyneCommandline(Activation activation) {

		String bin = MyUtils.getCombyneBin();

		CommandLine cmdLine = new CommandLine(bin);

		cmdLine.addArgument("-S");
		cmdLine.addArgument("output");

		// A blank FDR omits -d, so the tool applies its own default.
		if (this.combyne_fdr.trim().length() > 0) {
			cmdLine.addArgument("-d");
			cmdLine.addArgument(this.combyne_fdr);
		}

		// Auto score passes the marker -1.000123. Otherwise a blank minimum score omits -l.
		if (this.combyne_auto_score.matches("1")) {
			cmdLine.addArgument("-l");
			cmdLine.addArgument("-1.000123");
		} else {
			if (this.combyne_min_score.length() > 0) {
				cmdLine.addArgument("-l");
				cmdLine.addArgument(this.combyne_min_score);
			}
		}

		// Maps the pulldown to the -a code: "0" gives 1, "1" gives 2 and "2" gives 0. Any other
		// value omits -a.
		if (this.protein_fdr_pulldown.matches("0")) {
			cmdLine.addArgument("-a");
			cmdLine.addArgument("1");
		} else if (this.protein_fdr_pulldown.matches("1")) {
			cmdLine.addArgument("-a");
			cmdLine.addArgument("2");
		} else if (this.protein_fdr_pulldown.matches("2")) {
			cmdLine.addArgument("-a");
			cmdLine.addArgument("0");
		}

		if (this.digest_letters.trim().length() > 0) {
			cmdLine.addArgument("-D");
			cmdLine.addArgument(this.digest_letters);
		}

		// The focused database file name is fixed, see makeDatabaseFocusFileName.
		if (this.focused_database_checkbox.matches("1")) {
			cmdLine.addArgument("-F");
			cmdLine.addArgument(makeDatabaseFocusFileName());
		}

		cmdLine.addArgument("-U");
		cmdLine.addArgument("rules.txt");

		// Schema version 2 reads the merged result file written by getBratazaMergeCommandline.
		// Other schemas read the Results folder.
		if (this.isSchemaVersion2()) {
			cmdLine.addArgument("mergedResults.byrslt");
		}
		else {
			cmdLine.addArgument("Results");
		}

		cmdLine.addArgument(this.newFastaLocation);

		// newFastaSqliteLocation is set by getConvertFastaToSqliteCommandline. Without that call
		// it is still the constructor's "".
		if (this.isSchemaVersion2()) {
			cmdLine.addArgument(this.newFastaSqliteLocation);
		}

		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}

	/**
	 * Fixed switches and values around the database path and the output file.
	 */
	public CommandLine getSqueezeCommandline(String outputFilename) {

		String bin = MyUtils.getSqueezeBin();

		CommandLine cmdLine = new CommandLine(bin);

		cmdLine.addArgument("-R");
		cmdLine.addArgument("1");
		cmdLine.addArgument(this.newFastaLocation);
		cmdLine.addArgument("-L");
		cmdLine.addArgument(outputFilename);
		cmdLine.addArgument("-H");
		cmdLine.addArgument("100000");

		return cmdLine;
	}

	/**
	 * Returns Utils.getFileName's result for msfiles, or "" when that is empty.
	 */
	public String getSpectraName() {

		String name = Utils.getFileName(this.msfiles);

		if (name.length() <= 0)
			return "";
		return name;
	}

	/**
	 * Same as getSpectraName but for the database path.
	 */
	public String getUserInputDatabaseName() {

		String name = Utils.getFileName(this.dbfiles);

		if (name.length() <= 0)
			return "";
		return name;
	}

	public String getUserInputDatabaseNameFullPath() {

		return this.dbfiles;
	}	
	
	public String makeDatabaseFocusFileName() {

		return "focused_with_decoys.fasta";
	}	

	/**
	 * Label for the database. For example, with contaminants and decoys both on, the name is
	 * followed by " + common contaminants + decoys".
	 */
	String getFastaFilenameOnlyPlusContamAndDecoyIfApplicable () {
		
		String str = getUserInputDatabaseName();
		
		if (this.isAddContaminants()) {
			
			str += " + common contaminants";
		}
		
		if (this.isAddDecoys()) {

			str += " + decoys";
		}
		
		return str;
	}
	
	/**
	 * Runs get_number on three sample strings. The results are discarded, so only the first line
	 * is printed.
	 */
	public static void main(String[] ss) {

		System.err.println("In States.main()");

		get_number("23.3 sdf 12");
		get_number("12 (sdf sdf) ");
		get_number(" 12.734 (sdf sdf) ");
	}

}
