/*
 * Holds one custom permission name as a string constant under a nested permission class.
 */
package org.telbelor.greenpower2;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to C2D message.
         */
        public static final String C2D_MESSAGE = "org.telbelor.greenpower2.permission.C2D_MESSAGE";
    }
}
