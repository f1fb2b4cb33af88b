/*
 * Finds a store by id; SqliteStoreDao returns null when nothing matches.
 */
package app.store.data;

import com.rallalin.ireappro.model.Store;

public interface StoreLookup {
    public Store findById(long id);
}
