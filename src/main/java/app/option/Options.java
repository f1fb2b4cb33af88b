/*
 * Holds values set for Option keys and returns an option's default when no value is set.
 * updateDiskCacheKey lets every stored option feed its value into a digest through its own
 * updater. Two Options with equal maps are equal.
 */
package app.option;

import java.security.MessageDigest;

public final class Options implements Key {
    private final androidx.collection.a_2<Option<?>, Object> values;

    public Options() {
        this.values = new app.util.ValueMap<>();
    }
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // For each index below the map's size, casts the first object obtained at that index to
        // Option and passes it to updateValue with the second object obtained there.
        for(int i = 0; i < this.values.size(); ++i) {
            Object option = this.values.i(i);
            updateValue((Option)option, this.values.m(i), messageDigest);
        }
    }
    @Override
    public boolean equals(Object o) {
        if (o instanceof app.option.Options) {
            app.option.Options other = (app.option.Options)o;
            return this.values.equals(other.values);
        } else {
            return false;
        }
    }
    private static <T> void updateValue(Option<T> option, Object value, MessageDigest messageDigest) {
        option.update((T) value, messageDigest);
    }

    /**
     * If the map holds the option, its stored value is returned; otherwise the option's default
     * is. An option made by memory with default 5 gives 5 until it is set to 7, and 7 after that.
     */
    public <T> T get(Option<T> option) {
        return (T) (values.containsKey(option) ? values.get(option) : option.getValue());
    }
    public void putAll(Options other) {
        this.values.j(other.values);
    }

    /**
     * Returns this so that calls can be chained.
     */
    public <T> Options set(Option<T> option, T value) {
        this.values.put(option, value);
        return this;
    }
    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{values=" + this.values + '}';
    }

}
