/*
 * Holds a value that is computed on first request and reused afterwards. value starts as the
 * UninitializedValue marker; getValue reads it without locking and, while it is still the marker,
 * computes it under the lock and publishes it through the volatile field.
 */
package app.util.result;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    private Function0<? extends T> initializer;
    private final Object lock;
    private volatile Object value;

    public SynchronizedLazyImpl(Function0<? extends T> initializer, Object obj) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        // With no lock object given, the instance itself is the monitor.
        this.lock = obj == null ? this : obj;
    }

    @Override
    public T getValue() {
        T t;
        T t2 = (T) this.value;
        UninitializedValue uninitializedValue = UninitializedValue.INSTANCE;
        if (t2 != uninitializedValue) {
            return t2;
        }
        // double-checked initialization under the lock
        synchronized (this.lock) {
            t = (T) this.value;
            if (t == uninitializedValue) {
                Function0<? extends T> function0 = this.initializer;
                Intrinsics.checkNotNull(function0);
                t = function0.invoke();
                this.value = t;
                // The initializer runs at most once, because a second thread finds the stored
                // value once inside the lock; clearing it afterwards releases whatever it
                // captured.
                this.initializer = null;
            }
        }
        return t;
    }

    public boolean isInitialized() {
        return this.value != UninitializedValue.INSTANCE;
    }

    @Override
    public String toString() {
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

    public SynchronizedLazyImpl(Function0 function0, Object obj, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 2 set in i means the lock argument was omitted, so obj is replaced by null.
        this(function0, (i & 2) != 0 ? null : obj);
    }
}
