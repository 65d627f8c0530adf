package com.qc.xxk.events;

/** Asks screens to refresh; type 4: the pay password was set. */
public class RefreshUIEvent {
    private final int type;

    public RefreshUIEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
