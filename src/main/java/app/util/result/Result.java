/*
 * Encodes an outcome as a plain Object: a success is the value itself and a failure is a Failure
 * wrapping a Throwable. The static checks tell the two apart only by an instanceof test on
 * Failure.
 */
package app.util.result;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Result<T> implements Serializable {

    public static final Companion Companion = new Companion(null);

    // a successful result is the value itself
    public static <T> Object of(Object value) {
        return value;
    }

    /**
     * Returns the wrapped exception for a failure and null for any success value, including a null
     * one.
     */
    public static final Throwable exceptionOrNull(Object value) {
        if (value instanceof Failure) {
            return ((Failure) value).exception;
        }
        return null;
    }

    public static final boolean isFailure(Object value) {
        return value instanceof Failure;
    }

    public static final boolean isSuccess(Object value) {
        // Any value that is not a Failure counts as success, null included.
        return !(value instanceof Failure);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public static final class Failure implements Serializable {

        /**
         * Never null, because the constructor rejects a null exception, and hashCode depends on
         * that.
         */
        public final Throwable exception;

        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        @Override
        public boolean equals(Object other) {
            return (other instanceof Failure) && Intrinsics.areEqual(this.exception, ((Failure) other).exception);
        }

        @Override
        public int hashCode() {
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }
}
