/*
 * Receives a coroutine's outcome through resumeWith and exposes the coroutine's context.
 */
package r6;

public interface Continuation<T> {

    CoroutineContext getContext();

    void resumeWith( Object result);

}
