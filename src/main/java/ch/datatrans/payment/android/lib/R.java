package ch.datatrans.payment.android.lib;

public final class R {
    public static final class layout {
        public static final int main = 2130903154;
    }
    public static final class string {
        public static final int nw_error_button_cancel = 2131165400;
        public static final int nw_error_button_retry = 2131165401;
        public static final int nw_error_message = 2131165402;
        public static final int nw_error_title = 2131165403;
        public static final int nw_indicator_message = 2131165404;
        public static final int payment_server_url = 2131165405;
    }
}
