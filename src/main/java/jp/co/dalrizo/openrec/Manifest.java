/*
 * Holds one permission name as a string constant in nested classes.
 */
package jp.co.dalrizo.openrec;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.app.permission.C2D_MESSAGE";
    }
}
