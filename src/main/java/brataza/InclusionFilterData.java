/*
 * Converts the inclusion list between its text form and a list of four-value items, and checks
 * that every item bounds m/z, elution time or both. fromString rebuilds the whole list, and
 * toString writes it back in the same form, so a text round-trips.
 */
package brataza;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The inclusion list filter. Each item holds m/z begin, m/z end, elution time begin and elution
 * time end, any of which may be unset (NaN). As text the items are joined by ';' and each item's
 * four values by ',', an unset value left empty, e.g. "400,500,,;,,10,20".
 */
public class InclusionFilterData {

	/**
	 * Positions in each four-value item. isValid reads the pairs through them.
	 */
	static final int MZ_BEGIN = 0;
	static final int MZ_END = 1;
	static final int TIME_BEGIN = 2;
	static final int TIME_END = 3;

	/**
	 * Each array always has exactly four values. An unset value is NaN.
	 */
	private List<double[]> items = new ArrayList<double[]>();

	public InclusionFilterData(States states) {
	}

	public double[][] getItems() {

		return this.items.toArray(new double[0][]);
	}

	@Override
	public String toString() {

		// Item {400, 500, NaN, NaN} gives "400,500,,". BigDecimal with stripTrailingZeros and
		// toPlainString writes 400.0 as "400" and 10.5 as "10.5", with no ".0" and no exponent.
		String text = "";

		for (int i = 0; i < this.items.size(); i++) {

			double[] item = this.items.get(i);

			if (i > 0) {
				text += ";";
			}

			for (int j = 0; j < item.length; j++) {

				if (j > 0) {
					text += ",";
				}

				if (!Double.isNaN(item[j])) {
					text += BigDecimal.valueOf(item[j]).stripTrailingZeros().toPlainString();
				}
			}
		}

		return text;
	}

	/**
	 * Reads what toString wrote. Blank text gives no items; a malformed text throws and leaves no
	 * items.
	 */
	public void fromString(String text) throws IOException {

		// The list is cleared first, so a throw below leaves no items rather than the old ones.
		this.items = new ArrayList<double[]>();

		if (text.trim().length() <= 0) {
			return;
		}

		// Items collect here and replace the list only after every item has parsed, so a bad later
		// item drops the earlier ones too.
		List<double[]> parsed = new ArrayList<double[]>();

		// String.split drops trailing empty strings, so a final ';' is ignored. An empty item in
		// the middle splits into one field and is rejected.
		for (String itemText : text.split(";")) {

			// The limit -1 keeps trailing empty fields, so "400,500,," yields four fields. Without
			// it, it would yield two and be rejected.
			String[] fields = itemText.split(",", -1);

			if (fields.length != 4) {
				throw new IOException("Inclusion filter item needs four values: " + itemText);
			}

			double[] item = new double[4];

			for (int j = 0; j < 4; j++) {

				String field = fields[j].trim();

				try {
					item[j] = field.length() > 0 ? Double.parseDouble(field) : Double.NaN;
				} catch (NumberFormatException e) {
					throw new IOException("Inclusion filter value is not a number: " + field);
				}
			}

			parsed.add(item);
		}

		this.items = parsed;
	}

	/**
	 * Every item must define both m/z begin <= m/z end, or both elution time begin <= end, or both
	 * pairs. A pair with one end set, or with begin > end, makes the filter invalid.
	 */
	public boolean isValid() {

		for (double[] item : this.items) {

			int mz = checkPair(item[MZ_BEGIN], item[MZ_END]);
			int time = checkPair(item[TIME_BEGIN], item[TIME_END]);

			// "400,500,," gives mz 1 and time 0 and is valid. "500,400,," gives mz -1 and is
			// invalid. ",,,," has both pairs at 0 and is invalid.
			if (mz < 0 || time < 0 || (mz == 0 && time == 0)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 1 for a valid pair, 0 for an unset pair, -1 for one end only or begin > end.
	 */
	private static int checkPair(double begin, double end) {

		if (Double.isNaN(begin) && Double.isNaN(end)) {
			return 0;
		}

		if (Double.isNaN(begin) || Double.isNaN(end) || begin > end) {
			return -1;
		}

		return 1;
	}
}
