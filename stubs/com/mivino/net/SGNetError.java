// Stand-in for the maker's com.mivino.net library, which can't be had: a network result code.
package com.mivino.net;

public enum SGNetError {
    SUCCESS,
    FAIL
}
