/*
 * Wraps the code the user entered. A null code is kept as given and reads back as the empty
 * string.
 */
package brataza;

/**
 * Holds the activation code that the user entered, passed to the search executable as is.
 */
public class Activation {

	private final String activationCode;

	public Activation(String code) {

		this.activationCode = code;
	}

	/**
	 * "" when no code was entered.
	 */
	public String getActivationCode() {

		if (this.activationCode == null) {
			return "";
		}

		return this.activationCode;
	}
}
