// Stand-in for the host SDK's ad event: a type code and its arguments.
package com.qq.e.comm.adevent;

public class ADEvent {
    private final int type;
    private final Object[] paras;

    public ADEvent(int type) {
        this(type, new Object[0]);
    }

    public ADEvent(int type, Object[] paras) {
        this.type = type;
        this.paras = paras;
    }

    public int getType() {
        return type;
    }

    public Object[] getParas() {
        return paras;
    }
}
