/*
 * Declares a single lookup that returns a Value for a Key.
 */
package app.lookup;

import entry.Key;
import entry.Value;

public interface Resolver {
  Value resolve(Key k);
}
