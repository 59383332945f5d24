package io.github.torratia.homeindicator;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f010000;
        public static final int description = 0x7f010001;
        public static final int developer = 0x7f010002;
        public static final int no_browser = 0x7f010003;
        public static final int repo = 0x7f010004;
        public static final int version = 0x7f010005;
    }
}
