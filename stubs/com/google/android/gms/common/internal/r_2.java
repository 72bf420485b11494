// Stand-in for Play services' preconditions: a not-empty check for strings, a not-null check otherwise.
package com.google.android.gms.common.internal;

public final class r_2 {
    public static String g(String s) {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        return s;
    }

    public static <T> T g(T reference) {
        if (reference == null) throw new NullPointerException("null reference");
        return reference;
    }
}
