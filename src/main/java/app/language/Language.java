/*
 * Lists languages, each carrying a fixed set of code strings.
 */
package app.language;

import java.util.Arrays;
import java.util.List;

public enum Language {

	BENGALI("beng", "bng2");

	private final List<String> codes;

	Language(String... codes) {
		// Arrays.asList wraps the varargs array as a fixed-size list, so codes cannot later be
		// added or removed.
		this.codes = Arrays.asList(codes);
	}

}
