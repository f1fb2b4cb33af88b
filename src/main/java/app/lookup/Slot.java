/*
 * Declares a slot that reports whether it is filled and accepts indexed assignments.
 */
package app.lookup;

public interface Slot {
  boolean isFilled();
  void assign(int i, Object v);
}
