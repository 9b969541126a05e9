package io.gallero.dynawrapper;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int button_first=0x7f040001;
        public static final int button_next=0x7f040002;
        public static final int button_prev=0x7f040003;
        public static final int button_last=0x7f040004;
    }
}
