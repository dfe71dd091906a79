/*
 * A single static check on one system property. A missing or empty property yields false.
 */
package miui.cloud.helper;

import android.os.SystemProperties;
import android.text.TextUtils;

public class SdkHelper {
    /**
     * True when the system reports a MIUI version name.
     */
    public static boolean isMiuiSystem() {
        return !TextUtils.isEmpty(SystemProperties.get("ro.miui.ui.version.name"));
    }
}
