package ua.jalvevex.heatmeters;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {}
    }

    public static final class style {
        public static int Theme_HeatMeterReader = 0x7f090008;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;
        public static int device_filter = 0x7f0b0002;

        public static int file_paths = 0x7f0b0003;

        private xml() {}
    }
}
