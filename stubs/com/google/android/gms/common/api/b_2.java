// Stand-in for Play services' API exception: a failure that carries the call's Status.
package com.google.android.gms.common.api;

public class b_2 extends Exception {
    private final Status status;

    public b_2(Status status) {
        super(status.getStatusCode() + "");
        this.status = status;
    }

    public int getStatusCode() { return status.getStatusCode(); }
}
