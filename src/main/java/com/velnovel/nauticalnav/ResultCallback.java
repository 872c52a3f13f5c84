/*
 * One-method callback through which MarineApiClient hands back a result.
 */
package com.velnovel.nauticalnav;

public interface ResultCallback<T> {
    void onResult(T result);
}
