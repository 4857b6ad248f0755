/*
 * Holds the C2D_MESSAGE permission name as a string constant for use in code.
 */
package rs.paragraf.android.paragraflex;

public final class Manifest {

    public static final class permission {

        /**
         * Permission Definitions
         **/
        public static final String C2D_MESSAGE = 
            "rs.paragraf.android.paragraflex.permission.C2D_MESSAGE";

    }

}
