/*
 * Declares an identified store of key–value entries that can be read, changed and listed as a
 * HashMap.
 */
package app.lookup;

import java.util.HashMap;

import identity.Identifier2;
import entry.Key;
import entry.Value;

public interface EntryStore {
	void setId(Identifier2 id);
	Identifier2 getId();
	void put(Key k, Value v);
	void remove(Key k);
	Value get(Key k);
	Key getKey();
	boolean isEmpty();
	HashMap<Key, Value> getEntries();
}
