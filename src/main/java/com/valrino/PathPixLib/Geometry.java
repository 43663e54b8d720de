/*
 * Holds one process-wide geometry and a matching "no door" value in static fields, starting at
 * NONE with the square no-door value. GeometryCompanion.initGeometry sets both together the first
 * time it is given a real geometry and ignores later calls. requireGeometry and requireDoor read
 * the values back and report a NONE geometry through AppLog.instance.die. The public setters write
 * either field alone, outside that pairing.
 */
package com.valrino.PathPixLib;

import com.valrino.PathPixLib.door.DoorDirection;
import com.valrino.PathPixLib.door.DoorLink;
import com.valrino.PathPixLib.door.SquareDoor;
import com.valrino.logging.AppLog;

public enum Geometry {
    RECT, COOKIE, BLOB, HEX, NONE;

    /**
     * initGeometry acts only while this holds NONE.
     */
    private static Geometry current = NONE;
    private static Door currentDoor = SquareDoor.noDoor;

    public final static GeometryCompanion companion = new GeometryCompanion();

    public static Geometry getGeometry()
    {
        return current;
    }
    public static void setGeometry(Geometry g) {
        current = g;
    }
    public static void setDoor(Door d) {
        currentDoor = d;
    }
    public static Door getDoor() {
        return currentDoor;
    }

    //------------------------------------------------------------------
    public static final class GeometryCompanion
    //------------------------------------------------------------------
    {
        //--------------------------------------------------------------
        public Geometry requireGeometry()
        //--------------------------------------------------------------
        {
            if (getGeometry() == NONE)
                AppLog.instance.die("illegal geometry: " + getGeometry());

            return getGeometry();
        }

        //--------------------------------------------------------------
        public Door requireDoor()
        {
            // Geometry is checked first, so a NONE geometry is reported before the door is
            // returned.
            requireGeometry();
            return getDoor();
        }

        //--------------------------------------------------------------
        public void initGeometry(Geometry geo)
        //--------------------------------------------------------------
        {
            // Only a call made while the geometry is NONE does anything: initGeometry(HEX)
            // followed by initGeometry(RECT) leaves HEX and DoorDirection.noDoor.
            if (getGeometry() == Geometry.NONE) {
                // Stored before the switch because the switch tests the stored value. Passing NONE
                // stores NONE and reaches the die branch without touching the door.
                setGeometry(geo);

                Door door;
                switch (getGeometry()) {

                    case RECT:
                    case COOKIE:
                        door = SquareDoor.noDoor;
                        break;

                    case BLOB:
                        door = DoorLink.getNone();
                        break;

                    case HEX:
                        door = DoorDirection.noDoor;
                        break;

                    case NONE:
                    default:
                        AppLog.instance.die("illegal geometry: " + geo);
                        return;
                }
                setDoor(door);
            }
        }
    }

}
