/*
 * Caches load-path objects keyed by the triple of data, resource and transcode classes. put turns
 * a null path into a shared empty sentinel, so a key cached as having no path can be told apart
 * from an unknown key, and isEmptyPath checks for that sentinel. get builds its lookup key from a
 * single spare key object held in an atomic reference and hands it back afterwards. Map reads and
 * writes are both synchronized on the map itself.
 */
package app.cache;

import f1.i_2;
import f1.t_2;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import r1.g_2;

/**
 * A class for caching load paths based on input and output classes.
 */
public class LoadPathCache {
  /**
   * Shared sentinel that put stores in place of a null path; isEmptyPath compares against it with
   * equals.
   */
  private static final t_2<?, ?, ?> emptyLoadPath =
      new t_2<>(
          Object.class, Object.class, Object.class,
              Collections.singletonList(
                  new i_2<>(Object.class, Object.class, Object.class, Collections.emptyList(), new g_2<>(),
                      null)),
              null);

  private final androidx.collection.a_2<z1.i_2, t_2<?, ?, ?>> cache =
      new androidx.collection.a_2<>();

  /**
   * Holds at most one spare key; obtainKey takes it with getAndSet(null), so two concurrent
   * lookups never receive the same object.
   */
  private final AtomicReference<z1.i_2> reusableKey = new AtomicReference<>();

  @SuppressWarnings("unchecked")
  public <Data, TResource, Transcode> t_2<Data, TResource, Transcode> get(
      Class<Data> dataClass,
      Class<TResource> resourceClass,
      Class<Transcode> transcodeClass) {
    z1.i_2 key = obtainKey(dataClass, resourceClass, transcodeClass);
    t_2<Data, TResource, Transcode> result;
    // Same lock as put, so a lookup never sees the map mid-insert.
    synchronized (cache) {
      result = (t_2<Data, TResource, Transcode>) cache.get(key);
    }
    // hand the key back so the next lookup can reuse it
    reusableKey.set(key);
    return result;
  }

  public void put(
      Class<?> dataClass,
      Class<?> resourceClass,
      Class<?> transcodeClass,
      t_2<?, ?, ?> path) {
    synchronized (cache) {
      // A new key object is built here because the spare key is handed on to later lookups and
      // must not be the instance sitting in the map.
      cache.put(
          new z1.i_2(dataClass, resourceClass, transcodeClass),
          path == null ? emptyLoadPath : path);
    }
  }

  public boolean isEmptyPath(t_2<?, ?, ?> path) {
    return emptyLoadPath.equals(path);
  }

  private z1.i_2 obtainKey(
      Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
    z1.i_2 key = reusableKey.getAndSet(null);
    // Another thread holds the spare key, or none has been returned yet, so a fresh one is made.
    if (key == null) {
      key = new z1.i_2();
    }
    key.a(dataClass, resourceClass, transcodeClass);
    return key;
  }
}
