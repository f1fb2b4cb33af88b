/*
 * startCoroutine builds an uninterceptable coroutine from the two-argument function, its receiver
 * and the completion. It then wraps that coroutine with intercepted and resumes it once with the
 * value Result.a builds from Unit.INSTANCE.
 */
package r6;

import a7.Intrinsics;

import app.util.result.Result;
import app.util.result.Unit;

import s6.IntrinsicsKt;

import z6.Function2;

public final class CoroutinesKt {

    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> $this$startCoroutine, R receiver, Continuation<? super T> completion) {
        Intrinsics.checkNotNullParameter($this$startCoroutine, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        // Interception wraps the new continuation so the resume below goes through it rather than
        // straight to the raw one.
        Continuation continuationCreateCoroutineUnintercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted($this$startCoroutine, receiver, completion));
        Result.Companion companion = Result.Companion;
        continuationCreateCoroutineUnintercepted.resumeWith(Result.a(Unit.INSTANCE));
    }

}
