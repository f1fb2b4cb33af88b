/*
 * Base class for context elements: it stores the element's key and forwards get, fold, plus and
 * minusKey to CoroutineContext.Element's DefaultImpls. A subclass only has to pass its key to the
 * constructor.
 */
package r6;

import a7.Intrinsics;

import z6.Function2;

public abstract class AbstractCoroutineContextElement implements CoroutineContext.Element {

    private final CoroutineContext.Key<?> key;

    @Override
    public CoroutineContext.Key<?> getKey() {
        return this.key;
    }

    @Override
    public<E extends Element> E get(Key<E> key) {
        return DefaultImpls.get(this, key);
    }

    public AbstractCoroutineContextElement(CoroutineContext.Key<?> key) {
        // A null key is rejected here, so getKey never returns null.
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
        return (R) DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return DefaultImpls.plus(this, context);
    }

    @Override
    public CoroutineContext minusKey(Key<?> key) {
        return DefaultImpls.minusKey(this, key);
    }
}
