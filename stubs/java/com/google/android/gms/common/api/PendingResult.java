// Stand-in for Google Play services' PendingResult. The stand-ins know their answer at once, so a
// PendingResult here already holds it and setResultCallback hands it over straight away.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
