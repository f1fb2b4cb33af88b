/*
 * A context holding no elements. get finds nothing, fold returns the initial value untouched, plus
 * yields the other context, and minusKey yields itself. A private constructor together with
 * readResolve keeps INSTANCE as the only instance, even after deserialization.
 */
package r6;

import a7.Intrinsics;

import java.io.Serializable;

import z6.Function2;

/**
 * An empty coroutine context.
 */
public final class EmptyCoroutineContext implements CoroutineContext, Serializable {

    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public <E extends Element> E get(Key<E> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;

    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");
        return initial;
    }

    @Override
    public int hashCode() {
        // Every empty context is the same object, so a constant hash is consistent with the
        // inherited identity equals.
        return 0;
    }

    @Override
    public CoroutineContext plus( CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Adding any context to the empty one returns the argument itself, so
        // EmptyCoroutineContext.INSTANCE.plus(ctx) == ctx.
        return context;

    }

    @Override
    public CoroutineContext minusKey( Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;

    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }

    private EmptyCoroutineContext() {
    }

    /**
     * Java serialization calls this after reading the object and returns INSTANCE in place of the
     * new copy. This keeps identity checks against INSTANCE working.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
