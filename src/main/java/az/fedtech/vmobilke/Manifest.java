/*
 * Constants holding the permission names declared for the app, so code can refer to them without
 * repeating the strings.
 */
package az.fedtech.vmobilke;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * android:name="az.fedtech.vmobilke.permission.C2D_MESSAGE"
         */
        public static final String C2D_MESSAGE = "az.fedtech.vmobilke.permission.C2D_MESSAGE";
        /**
         * android:name="android.permission.WRITE_EXTERNAL_STORAGE"
         */
        public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
