package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle = 0x7f04013c;
        public static int keylines = 0x7f040261;
        public static int layout_anchor = 0x7f04026c;
        public static int layout_anchorGravity = 0x7f04026d;
        public static int layout_behavior = 0x7f04026e;
        public static int layout_dodgeInsetEdges = 0x7f04029b;
        public static int layout_insetEdge = 0x7f0402a4;
        public static int layout_keyline = 0x7f0402a5;
        public static int statusBarBackground = 0x7f040429;

        private attr() {}
    }

    public static final class id {
        public static int bottom = 0x7f090069;
        public static int end = 0x7f0900b7;
        public static int left = 0x7f0900fa;
        public static int none = 0x7f09014b;
        public static int right = 0x7f090178;
        public static int start = 0x7f0901c8;
        public static int top = 0x7f0901f7;

        private id() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 0x7f120496;

        private style() {}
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
        public static int[] CoordinatorLayout = {0x7f040261, 0x7f040429};
        public static int[] CoordinatorLayout_Layout = {0x010100b3, 0x7f04026c, 0x7f04026d, 0x7f04026e, 0x7f04029b, 0x7f0402a4, 0x7f0402a5};

        private styleable() {}
    }
}
