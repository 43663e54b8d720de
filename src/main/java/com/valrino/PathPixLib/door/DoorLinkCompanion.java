/*
 * Gives instance access to the shared DoorLink none door; only this package can construct it.
 */
package com.valrino.PathPixLib.door;

import androidx.annotation.NonNull;

public final class DoorLinkCompanion {
    DoorLinkCompanion() {
    }

    public @NonNull
    DoorLink getNone() {
        return DoorLink.getNone();
    }
}
