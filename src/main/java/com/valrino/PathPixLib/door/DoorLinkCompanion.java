package com.valrino.PathPixLib.door;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DoorLinkCompanion {
    private DoorLinkCompanion() {
    }

    /**
     * The marker is ignored. This constructor only delegates to the private one.
     */
    public DoorLinkCompanion(DefaultConstructorMarker marker) {
        this();
    }

    public @NonNull
    DoorLink getNone() {
        return DoorLink.getNone();
    }
}
