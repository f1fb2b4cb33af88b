/*
 * Single callback receiving a result object together with an ApiEndpoints value.
 */
package app.callbacks;

import j2.ApiEndpoints;

import p2.t3_2;

public interface ResultCallback {

    void onResult(t3_2 dummyResult, ApiEndpoints endpoint);
}
