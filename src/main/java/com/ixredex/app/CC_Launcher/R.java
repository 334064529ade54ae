package com.ixredex.app.CC_Launcher;

public final class R {
    private R() {}

    public final static class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f0d0000;
    }

    public final static class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }
}
