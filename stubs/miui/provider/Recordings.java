package miui.provider;

import android.net.Uri;

/**
 * Replacement for the system's recordings contract, which no registry serves: the one URI that
 * SoundRecorderSyncInfoProvider queries, under the authority "records".
 */
public class Recordings {
    public static final String AUTHORITY = "records";

    public static class Records {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/records");
    }
}
