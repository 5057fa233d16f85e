/*
 * Receives the outcome of an API call: either the parsed response or a Throwable describing the
 * failure.
 */
package com.brivaza.bfsdk.clientapi;

public interface Callback<T> {
    void onResponse(T response);
    void onFailure(Throwable t);
}
