// Stand-in for the maker's com.mivino.util library, which can't be had: an assertion.
package com.mivino.util;

public final class Preconditions {

    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("check failed");
        }
    }
}
