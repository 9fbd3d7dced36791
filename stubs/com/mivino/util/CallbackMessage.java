// Stand-in for the maker's com.mivino.util library, which can't be had: one queued callback.
package com.mivino.util;

public final class CallbackMessage {
    public int type = 0;
    public Object data = null;
    public long param = 0;
}
