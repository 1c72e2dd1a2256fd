/*
 * Loads the parameter file named by the first argument and makes the search use the database file
 * in place. It then counts the database's proteins into the shared static count, validates the
 * parameters, and prints the errors, the recommendations, the search rules, the summary and two
 * command lines. The count is set before makeRule and the summary are built because both read it.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import brataza.Activation;
import brataza.Brataza;
import brataza.States;
import mycommon.validator.RegexFunctions;

/**
 * Does a caller's part: loads a parameter file, validates it, and prints the search rules, the
 * summary and the command lines of the spectra conversion and of one search chunk.
 */
public class Example {

	public static void main(String[] args) throws Exception {

		States states = new States();
		states.load(args[0]);

		// The program searches its own copy of the database; here it is the file itself.
		states.newFastaLocation = states.dbfiles;
		// Each FASTA header line starts with '>', so counting those lines gives one per protein.
		// The whole file is read into memory to count them.
		Brataza.fastaSize = (int) Files.readAllLines(Path.of(states.dbfiles)).stream().filter(line -> line.startsWith(">")).count();

		String[] messages = new String[2];
		String[] referencedFiles = new String[1];
		// The validator fills the errors into slot 1 and the recommendations into slot 0, as the
		// prints below show.
		RegexFunctions.validateState(states, messages, referencedFiles);

		System.out.println("== Errors\n" + messages[1]);
		System.out.println("== Recommendations\n" + messages[0]);
		System.out.println("== Rules (" + Brataza.fastaSize + " proteins)\n" + states.makeRule());
		System.out.println("== Summary\n" + states.makeRuleUserFriendlyStr("Example"));
		System.out.println("== Spectra conversion\n" + states.getConvertSpectraToSqliteCommandline());
		// Chunk 1 covers spectra ids 1 to 100. An empty activation code adds no code argument to
		// the command line.
		System.out.println("== Search chunk 1\n" + states.getBratazaSqliteCommandline(new Activation(""), 1, 1, 100));
	}
}
