// Stand-in for the e-paper reader library's variant configurator: the names of the issue variants
// (renditions) this device can show, most preferred first. Tablets (smallest width 600 dp or more)
// prefer "tablet", other devices "phone".
package fi.selbenix.maggio.reader.model;

import android.content.Context;

public class VariantConfigurator {
    public static String[] buildPrioritizedSupportedVariantsList(Context context) {
        boolean tablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        return tablet ? new String[] {"tablet", "phone"} : new String[] {"phone", "tablet"};
    }
}
