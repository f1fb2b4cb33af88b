/*
 * Extends Slot with a lock flag and an integer index.
 */
package app.lookup;

public interface IndexedSlot extends Slot {
  boolean isLocked();
  int getIndex();
}
