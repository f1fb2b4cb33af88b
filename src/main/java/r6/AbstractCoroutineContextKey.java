package r6;

import a7.Intrinsics;

import z6.Function1;

/**
 * Helper class for implementation of {@link CoroutineContext.Key} that has additional sub-keys.
 *
 * Class B allows us to mention a broader base Base class to serve as a sub-key,
 * and class E actually casts a {@link CoroutineContext.Element} to the type of the Element class corresponding to the key.
 *
 * @param <B> Base class of the key sub-tree. It is often {@link CoroutineContext.Element}.
 * @param <E> Base class for context {@link CoroutineContext.Element}s corresponding to this key.
 * @constructor Creates a new sub-key.
 * @param baseKey Either a top-level key that defines a key sub-tree or a base class for its subtree.
 * @param safeCast A transformation that casts a {@link CoroutineContext.Element} to the {@link CoroutineContext.Element} type associated with this key.
 */
public abstract class AbstractCoroutineContextKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {

    private final Function1<CoroutineContext.Element, E> safeCast;

    private final CoroutineContext.Key<?> topmostKey;

    /**
     * Also true for the topmost key of the chain, so a lookup by the base key matches elements
     * registered under any of its sub-keys.
     */
    public final boolean isSubKey(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return key == this || topmostKey == key;
    }

    /**
     * Returns whatever safeCast yields for the element.
     */
    public final E tryCast(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return safeCast.invoke(element);
    }

    public AbstractCoroutineContextKey(CoroutineContext.Key<B> baseKey, Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.safeCast = (Function1<CoroutineContext.Element, E>) safeCast;
        // Collapses nested keys so each one stores the top-level key directly. Example: key C
        // built on sub-key B, which is built on top-level key A, gets A as its topmostKey.
        // isSubKey then needs only one comparison at any depth.
        this.topmostKey = baseKey instanceof AbstractCoroutineContextKey ? ((AbstractCoroutineContextKey<?, ?>) baseKey).topmostKey : (CoroutineContext.Key<?>) baseKey;
    }
}
