package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle;
        public static int keylines;
        public static int layout_anchor;
        public static int layout_anchorGravity;
        public static int layout_behavior;
        public static int layout_dodgeInsetEdges;
        public static int layout_insetEdge;
        public static int layout_keyline;
        public static int statusBarBackground;

        private attr() {
        }

        static {
            coordinatorLayoutStyle = 2130968935;
            keylines = 2130969250;
            layout_anchor = 2130969265;
            layout_anchorGravity = 2130969266;
            layout_behavior = 2130969267;
            layout_dodgeInsetEdges = 2130969316;
            layout_insetEdge = 2130969326;
            layout_keyline = 2130969327;
            statusBarBackground = 2130969685;
        }
    }

    public static final class id {
        public static int bottom;
        public static int end;
        public static int left;
        public static int none;
        public static int right;
        public static int start;
        public static int top;

        private id() {
        }

        static {
            bottom = 2131296356;
            end = 2131296442;
            left = 2131296510;
            none = 2131296596;
            right = 2131296653;
            start = 2131296725;
            top = 2131296778;
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout;

        private style() {
        }

        static {
            Widget_Support_CoordinatorLayout = 2131821781;
        }
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout = new int[]{2130969250, 2130969685};
        public static int[] CoordinatorLayout_Layout = new int[]{16842931, 2130969265, 2130969266, 2130969267, 2130969316, 2130969326, 2130969327};

        private styleable() {
        }
    }
}
