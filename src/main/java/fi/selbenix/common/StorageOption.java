/*
 * Names where the app keeps its files, either internal storage or a removable SD card, and
 * converts between those values and fixed integers for persistence. integerValue and enumValue are
 * inverse mappings over 0 and 1, and any other integer is rejected with an exception.
 * availableStorageOptions offers EXTERNAL only when sdCardFilesDir finds an app-specific directory
 * that is removable and not emulated.
 */
package fi.selbenix.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public enum StorageOption {
    INTERNAL,
    EXTERNAL;

    private static final int INT_INTERNAL = 0;
    private static final int INT_EXTERNAL = 1;

    public int integerValue() {
        switch (this) {
            case INTERNAL:
                return INT_INTERNAL;
            case EXTERNAL:
                return INT_EXTERNAL;
        }
        // Unreachable while every constant has a case, but Java still requires a return or throw
        // after a switch without default.
        throw new IllegalStateException("Unknown value");
    }

    public static StorageOption[] availableStorageOptions(Context applicationContext) {
        // INTERNAL is always offered and always comes first.
        return sdCardFilesDir(applicationContext) == null
                ? new StorageOption[] { INTERNAL }
                : new StorageOption[] { INTERNAL, EXTERNAL };
    }

    public static File sdCardFilesDir(Context applicationContext)
    {
        // getExternalFilesDirs yields one entry per storage volume, and an entry is null when that
        // volume is currently unavailable.
        for (File dir : applicationContext.getExternalFilesDirs(null)) {
            if (dir != null) {
                boolean removable;
                try {
                    removable = Environment.isExternalStorageRemovable(dir);
                } catch (Exception e) {
                    Log.warn(e);
                    removable = false;
                }

                boolean emulated;
                try {
                    emulated = Environment.isExternalStorageEmulated(dir);
                } catch (Exception e) {
                    Log.warn(e);
                    emulated = false;
                }

                // Both tests are needed, since shared storage that is removable but emulated is
                // not a physical SD card; the first qualifying directory wins.
                if (removable && !emulated) {
                    return dir;
                }
            }
        }

        return null;
    }

    /**
     * Inverse of integerValue; any integer other than 0 or 1 throws IllegalArgumentException.
     */
    public static StorageOption enumValue(int integerValue) {
        switch (integerValue) {
            case INT_INTERNAL:
                return INTERNAL;
            case INT_EXTERNAL:
                return EXTERNAL;
        }
        throw new IllegalArgumentException("Unknown value");
    }

    // Mount points known to be used for removable SD cards on various devices.
    private static String[] knownSdCardPaths() {
        String[] paths = new String[] {
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd",
                "/storage/extSdCard"
        };

        return paths;
    }
}
