/*
 * Creates failure values and turns them back into thrown exceptions.
 */
package app.util.result;

import kotlin.jvm.internal.Intrinsics;

public final class ResultKt {
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    public static final void throwOnFailure(Object result) {
        if (result instanceof Result.Failure) {
            // The stored exception is rethrown as is, checked or not; the throw keyword only
            // satisfies the compiler, since sneakyThrow never returns.
            throw ResultKt.<RuntimeException>sneakyThrow(((Result.Failure) result).exception);
        }
    }

    // rethrows any throwable without declaring it as checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
