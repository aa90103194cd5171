/*
 * Exposes one custom permission name as a string constant, nested under a permission class.
 */
package tn.creativeteam.chargi;

public final class Manifest {

    public static final class permission {
        /**
         * The name is the app's package prefix followed by "permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE ="tn.creativeteam.chargi.permission.C2D_MESSAGE";
    }
}
