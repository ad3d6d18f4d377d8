/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package de.torsafen.renoapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE =
                "de.torsafen.renoapp.permission.C2D_MESSAGE";
    }
}
