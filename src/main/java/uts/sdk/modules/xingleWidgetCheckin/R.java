package uts.sdk.modules.xingleWidgetCheckin;

public final class R {
    private R() {}
    
    /**
     * Drawable 资源类
     */
    public static final class drawable {
        private drawable() {}
        
        public static int widget_bg_card = 0x7f07013e;
        public static int widget_btn_bg = 0x7f07013f;
        public static int widget_btn_bg_done = 0x7f070140;
        public static int widget_icon_not_signed = 0x7f070141;
        public static int widget_icon_signed = 0x7f070142;
    }
    
    /**
     * Layout 资源类
     */
    public static final class layout {
        private layout() {}
        
        public static int widget_checkin = 0x7f0b007a;
    }
    
    /**
     * ID 资源类
     */
    public static final class id {
        private id() {}
        
        public static int widget_root = 0x7f0801f0;
        public static int widget_status_icon = 0x7f0801f1;
        public static int widget_status_text = 0x7f0801f2;
        public static int widget_streak_days = 0x7f0801f3;
    }
    
    /**
     * String 资源类
     */
    public static final class string {
        private string() {}
        public static int widget_description = 0x7f0f021c;
    }
    
    /**
     * XML 资源类
     */
    public static final class xml {
        private xml() {}
        
        public static int checkin_widget_info = 0x7f120000;
    }
}
