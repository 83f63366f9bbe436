/*
 * Exposes the package's C2D_MESSAGE permission name as a constant.
 */
package com.quaronex.smarttown;

@SuppressWarnings("javadoc")
public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.quaronex.smarttown.permission.C2D_MESSAGE";

    }

}
