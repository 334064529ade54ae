package plugin.library;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_action_flash_off = 2131165294;
        public static int ic_action_flash_on = 2131165295;
    }

    public static final class id {
        private id() {
        }

        public static int action_flash = 2131230769;
    }

    public static final class menu {
        private menu() {
        }

        public static int qrscanner = 2131492864;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
    }
}
