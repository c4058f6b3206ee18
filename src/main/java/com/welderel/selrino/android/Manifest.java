/*
 * Package-scoped C2D_MESSAGE permission name, kept as a constant for code references.
 */
package com.welderel.selrino.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.welderel.selrino.android.permission.C2D_MESSAGE";
    }
}
