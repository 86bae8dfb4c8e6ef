package hk.tortevel.tortevel;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int launch_background = 2131165278;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 2131624098;
        public static int NormalTheme = 2131624099;
    }
}
