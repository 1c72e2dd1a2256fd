package brataza;

/**
 * The run's global values.
 */
public class Brataza {

	/**
	 * Number of proteins in the search database; the caller counts them.
	 */
	public static int fastaSize = 0;

	/**
	 * The name the program is registered to, "" when not registered.
	 */
	public static String activation_name = "";
}
