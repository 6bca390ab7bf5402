package br.com.callevik.gopaneltv;

/**
 * IDs dos recursos do app (drawables, strings e estilos).
 */
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher           = 0x7f040006;
    }

    public static final class string {
        private string() {}

        public static int app_name                  = 0x7f080001;
        public static int service_channel_name      = 0x7f080010;
        public static int service_notification_text = 0x7f080011;
        public static int pairing_title             = 0x7f08000e;
        public static int pairing_instructions      = 0x7f08000d;
        public static int pairing_waiting           = 0x7f08000f;
        public static int pairing_expires_in        = 0x7f08000b;
        public static int pairing_expires_soon      = 0x7f08000c;
        public static int config_waiting            = 0x7f080009;
        public static int error_prefix              = 0x7f08000a;
    }

    public static final class style {
        private style() {}

        public static int Theme_GoPanelTV = 0x7f090005;
    }
}
