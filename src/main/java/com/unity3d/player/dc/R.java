package com.unity3d.player.dc;

public final class R {

    public static final class drawable {
        public static final int app_icon = 0x7f080091;

        private drawable() {}
    }

    public static final class layout {
        public static final int activity_sdkinterface = 0x7f0d001e;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 0x7f12007f;
        public static final int FreeformWindowOrientation_landscape = 0x7F120001;
        public static final int FreeformWindowOrientation_portrait = 0x7F120002;
        public static final int FreeformWindowSize_maximize = 0x7F120003;
        public static final int FreeformWindowSize_phone = 0x7F120004;
        public static final int FreeformWindowSize_tablet = 0x7F120005;
        public static final int game_view_content_description = 0x7f1200e5;

        private string() {}
    }

    public static final class style {
        public static final int BaseUnityTheme = 0x7f1300c4;
        public static final int UnityThemeSelector = 0x7f130154;
        public static final int UnityThemeSelector_Translucent = 0x7f130155;

        private style() {}
    }

    private R() {}
}
