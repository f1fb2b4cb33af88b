/*
 * Defines a typed, keyed setting whose identity is its string key alone; it carries a default
 * value and an updater that feeds the key's bytes and a supplied value into a MessageDigest. The
 * factory methods pick the shape: of takes a custom updater, memory takes a default with a no-op
 * updater, and disk uses a null default with a no-op updater.
 */
package app.option;

import java.security.MessageDigest;

public final class Option<T> {
	private static final Updater<Object> NO_OP_UPDATER = new Updater<Object>() {
		@Override
		public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {

		}
	};
	private final String key;
	private final T value;
	private final Updater<T> updater;
	/**
	 * Filled lazily from the key on the first update; volatile so that other threads see the
	 * stored array.
	 */
	private volatile byte[] keyBytes;

	private Option(String key, T value, Updater<T> updater) {
		this.key = app.util.Preconditions.checkNotEmpty(key);
		this.value = value;
		this.updater = app.util.Preconditions.checkNotNull(updater);
	}

	private byte[] getKeyBytes() {
		if (this.keyBytes == null) {
			this.keyBytes = this.key.getBytes(Key.CHARSET);
		}

		return this.keyBytes;
	}
	/**
	 * Compares only keys, so options with equal keys but different defaults or updaters are equal;
	 * hashCode matches this.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Option) {
			Option other = (Option)o;
			return this.key.equals(other.key);
		} else {
			return false;
		}
	}

	public static <T> Option<T> of(String key, T value, Updater<T> updater) {
		return new Option<>(key, value, updater);
	}
	private static <T> Updater<T> getNoOpUpdater() {
		return (Updater<T>) NO_OP_UPDATER;
	}

	public static <T> Option<T> disk(String key) {
		return new Option<>(key,null,getNoOpUpdater());
	}

	public static <T> Option<T> memory(String key, T value) {
		return new Option<>(key,value,getNoOpUpdater());
	}

	public T getValue() {
		return this.value;
	}
	public void update(T value, MessageDigest messageDigest) {
		this.updater.update(this.getKeyBytes(), value, messageDigest);
	}
	@Override
	public int hashCode() {
		return this.key.hashCode();
	}
	@Override
	public String toString() {
		return "Option{key='" + this.key + '\'' + '}';
	}
	public interface Updater<T> {
		void update(byte[] keyBytes, T value, MessageDigest messageDigest);
	}
}
