package com.xiaomi.micloud.sdk;

public final class R {

    public static final class string {
        public static int app_name = 1610678272;
    }

    public static final class xml {
        public static int miui_manifest = 1610743808;
    }
}
