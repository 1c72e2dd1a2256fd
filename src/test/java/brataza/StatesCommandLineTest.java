/*
 * Checks the external-tool command lines that States builds. The tests cover which converter each
 * input kind gets, the exact argument lists and their order, work-folder file names under each
 * schema version, and that the processor is used only when its file is executable. Files are made
 * under the base class's dir, and executables are expected under dir/bin.
 */
package brataza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.junit.jupiter.api.Test;

class StatesCommandLineTest extends TempSettings {

	/**
	 * The expected paths use '/' and no ".exe", as on systems other than Windows.
	 */
	private String bin(String name) {

		return dir.resolve("bin").resolve(name).toString();
	}

	/**
	 * The executable that converts the given spectra file or folder, or "none".
	 */
	private String converterFor(String msfiles) {

		// A fresh States is made for each input so no earlier setting carries over. A null command
		// line is reported as "none".
		States s = new States();
		s.msfiles = dir.resolve(msfiles).toString();
		CommandLine cmdLine = s.getConvertSpectraToSqliteCommandline();
		return cmdLine == null ? "none" : new File(cmdLine.getExecutable()).getName();
	}

	@Test
	void spectraConverterFollowsTheInput() throws IOException {

		// The converter choice depends on what exists. "tims.d" holds analysis.tdf and "baf.d"
		// holds analysis.baf, and "waters.raw" is a folder while "thermo.raw" is never created. A
		// .raw folder is expected to go to waters_reader and the absent .raw file to msconvert.
		Files.createDirectories(dir.resolve("tims.d"));
		Files.createFile(dir.resolve("tims.d/analysis.tdf"));
		Files.createDirectories(dir.resolve("baf.d"));
		Files.createFile(dir.resolve("baf.d/analysis.baf"));
		Files.createDirectories(dir.resolve("waters.raw"));

		assertEquals("pmi_msconvert", converterFor("run.lcd"));
		assertEquals("pmi_msconvert", converterFor("tims.d"));
		assertEquals("pmi_msconvert", converterFor("run.wiff2"));
		assertEquals("pmi_msconvert", converterFor("run.msfaux"));
		assertEquals("msconvert", converterFor("baf.d"));
		assertEquals("brataza", converterFor("run.mgf"));
		assertEquals("waters_reader", converterFor("waters.raw"));
		assertEquals("msconvert", converterFor("thermo.raw"));
		// A .byspec2 file is already in the target format, so no converter is expected.
		assertEquals("none", converterFor("run.byspec2"));

		// The properties are read at each call, so setting them redirects the calls that follow.
		// Bruker baf goes to pmi_msconvert, and qtc_for_all even gives .byspec2 a converter.
		System.setProperty("brataza.qtc_for_bruker_baf", "true");
		assertEquals("pmi_msconvert", converterFor("baf.d"));
		System.setProperty("brataza.qtc_for_all", "true");
		assertEquals("pmi_msconvert", converterFor("run.byspec2"));
	}

	@Test
	void converterArgumentsNameTheWorkFolderOutput() {

		States s = new States();
		s.workfolder = dir.toFile();
		s.msfiles = "/data/run.wiff";
		s.precursor_assignments = States.PRECURSOR_ASSIGNMENTS_PROVIDED;
		// The output is the input's file name plus ".byspec2", written to the work folder given
		// with a trailing separator. With provided precursor assignments, the default peak-picking
		// and "msLevel 2-" filters are expected, each value quoted.
		assertEquals(List.of("--byspec", "/data/run.wiff", "--outfile", "run.wiff.byspec2", "-o", dir + "/",
				"--filter", "\"peakPicking gauss:0.01:0:1000 1-\"", "--filter", "\"msLevel 2-\""),
				args(s.getPwizMsconvertCommandLine()));

		// ";;" separates the option from its value. The value is expected quoted and to replace
		// the default filters at positions 6 and 7.
		s.msconvert_filter = "--filter;;peakPicking true 1-";
		assertEquals(List.of("--filter", "\"peakPicking true 1-\""), args(s.getPwizMsconvertCommandLine()).subList(6, 8));

		s.msfiles = "/data/run.wiff2";
		// For .wiff2 the expected arguments take the centroid and msLevel form. The ion mobility
		// options come just before --output, and the input comes last.
		s.ionMobilityOptions = new String[] {"--combineIonMobilitySpectra"};
		assertEquals(List.of("--centroid", "--centroid-options", "0.01:0:1000", "--msLevel", "2-",
				"--combineIonMobilitySpectra", "--output", dir + "/run.wiff2.byspec2", "/data/run.wiff2"),
				args(s.getConvertSpectraToSqliteCommandline()));

		s.msfiles = "/data/waters.raw";
		assertEquals(List.of("--check_mse", "-i", "/data/waters.raw"), args(s.getWatersReaderMseCheckCommandLine()));
	}

	@Test
	void searchCommandLinesPassTheCodeOnlyWhenGiven() {

		States s = new States();
		s.msfiles = "run.mgf";
		s.newFastaLocation = "db.fasta";
		assertEquals(bin("brataza"), s.getBratazaCommandline(new Activation(null)).getExecutable());
		assertEquals(List.of("-U", "rules.txt", "-A", "Results", "run.mgf", "db.fasta"),
				args(s.getBratazaCommandline(new Activation(""))));
		// Only a non-empty code adds "-a" and the code, ahead of the other arguments.
		assertEquals(List.of("-a", "CODE", "-U"), args(s.getBratazaCommandline(new Activation("CODE"))).subList(0, 3));

		List<String> chunk = args(s.getBratazaSqliteCommandline(new Activation(null), 3, 10, 20));
		// The chunk id sits at positions 4 and 5. The spectra id range 10 to 20 sits at positions
		// 10 to 13, followed by the queries file one folder up and the database.
		assertEquals(List.of("-X", "chunk_id=3"), chunk.subList(4, 6));
		assertEquals(List.of("-X", "spectra_id_begin=10", "-X", "spectra_id_end=20", ".." + File.separator + "queries.byqrs", "db.fasta"),
				chunk.subList(10, 16));

		// With chunking method "1" the spectra id range is expected to drop out, so the queries
		// file moves up to position 10.
		s.chunking_method = "1";
		assertEquals(List.of("output_sqlite=1", ".." + File.separator + "queries.byqrs"),
				args(s.getBratazaSqliteCommandline(new Activation(null), 3, 10, 20)).subList(9, 11));

		// With schema version 1 the range is expected back, and the search reads the spectra's
		// ".byspec" file instead of the queries file.
		s.schema_version = "1";
		assertEquals(List.of("spectra_id_end=20", "run.mgf.byspec", "db.fasta"),
				args(s.getBratazaSqliteCommandline(new Activation(null), 3, 10, 20)).subList(13, 16));
	}

	@Test
	void pipelineCommandLines() {

		States s = new States();
		s.workfolder = dir.toFile();
		s.msfiles = "/data/run.mgf";
		s.newFastaLocation = "db.fasta";
		// The converted spectra file is expected in the work folder, named after the input.
		String spectra = dir + "/run.mgf.byspec2";

		assertEquals(List.of("--get_spectra_size", spectra), args(s.getSpectraNumberCommandLine()));
		assertEquals(List.of("--make_byqrs", spectra, "rules.txt", "queries.byqrs"), args(s.getMakeByqrsCommandLine()));
		assertEquals(List.of("--make_byprot", "db.fasta", "db.fasta.2.bypdb"),
				args(s.getConvertFastaToSqliteCommandline("db.fasta.2.bypdb")));
		assertEquals(List.of("queries.byqrs", "chunk_rules.txt"), args(s.getChunkerCommandline()));
		assertEquals(List.of("--make_merged_bypqms", "objs", "objs/queries.byqrs", "objs/mergedResults.byrslt", "objs/rules.txt"),
				args(s.getBratazaMergeCommandline("objs")));
		assertEquals(List.of("-R", "1", "db.fasta", "-L", "small.fasta", "-H", "100000"), args(s.getSqueezeCommandline("small.fasta")));

		s.combyne_fdr = "1";
		s.protein_fdr_pulldown = "2";
		s.focused_database_checkbox = "1";
		// With FDR on, protein pulldown "2" and a focused database, the expected list carries "-d
		// 1" and the focused decoy file. It ends with the merged results, the database and its
		// ".2.bypdb" file.
		assertEquals(List.of("-S", "output", "-d", "1", "-l", "-1.000123", "-a", "0", "-D", "RK", "-F", "focused_with_decoys.fasta",
				"-U", "rules.txt", "mergedResults.byrslt", "db.fasta", "db.fasta.2.bypdb"), args(s.getCombyneCommandline(new Activation(null))));

		s.schema_version = "1";
		// Under schema version 1 the byqrs step is expected to become a spectra-size query on the
		// ".byspec" file.
		assertEquals(List.of("--get_spectra_size", dir + "/run.mgf.byspec"), args(s.getMakeByqrsCommandLine()));
		assertEquals(List.of("--make_protein_sqlite", "db.fasta", "db.fasta.bypdb"),
				args(s.getConvertFastaToSqliteCommandline("db.fasta.bypdb")));
	}

	@Test
	void processorRunsOnlyWhenExecutable() throws IOException {

		States s = new States();
		s.msfiles = "run.mgf";
		assertNull(s.getMakeProcessor(States.ProcessorRunType.ComputeFilterMS));

		Path processor = Files.createDirectories(dir.resolve("bin")).resolve("processor");
		Files.createFile(processor);
		// A processor file that exists but is not executable still gives null.
		assertNull(s.getMakeProcessor(States.ProcessorRunType.ComputeFilterMS));

		assertTrue(processor.toFile().setExecutable(true));
		assertEquals(List.of("--ms_filter", "run.mgf.byspec2", "run.mgf.byspec2.tmp", "filter_ms_rules.txt"),
				args(s.getMakeProcessor(States.ProcessorRunType.ComputeFilterMS)));
		assertEquals(List.of("--mzcalibrate", "run.mgf.byspec2", "rules.txt"),
				args(s.getMakeProcessor(States.ProcessorRunType.ComputeLockMassCalibrate)));
		assertEquals(List.of("run.mgf.byspec2", "rules.txt"),
				args(s.getMakeProcessor(States.ProcessorRunType.ComputePrecursorChargeMass)));
	}

	@Test
	void workFolderFileNames() throws IOException {

		States s = new States();
		s.workfolder = dir.resolve("work").toFile();
		// The 94-character name is expected cut to its first 80 characters, losing ".mgf", before
		// ".byspec2" is added. Schema version 1 keeps the full name with ".byspec", and version 3
		// uses the input path unchanged.
		String longName = "x".repeat(90) + ".mgf";
		s.msfiles = "/data/" + longName;
		assertEquals(dir + "/work/" + "x".repeat(80) + ".byspec2", s.getSqliteSpectraName());
		assertEquals("db.fasta.2.bypdb", s.makeSqliteFastaFilename("db.fasta"));

		s.schema_version = "1";
		assertEquals(dir + "/work/" + longName + ".byspec", s.getSqliteSpectraName());
		assertEquals("db.fasta.bypdb", s.makeSqliteFastaFilename("db.fasta"));

		s.schema_version = "3";
		assertEquals("/data/" + longName, s.getSqliteSpectraName());

		Path input = Files.writeString(dir.resolve("run.byspec2"), "spectra");
		s.msfiles = input.toString();
		// The work folder is created first, because the copy needs its target folder to exist.
		Files.createDirectories(dir.resolve("work"));
		assertTrue(s.copyByspec2());
		assertEquals("spectra", Files.readString(dir.resolve("work/run.byspec2")));
	}
}
