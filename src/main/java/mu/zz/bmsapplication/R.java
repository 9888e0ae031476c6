package mu.zz.bmsapplication;

public final class R {
    public static final class array {
        public static final int Spinner_Content = 0x7f070000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black = 0x7f040004;
        public static final int tabDark = 0x7f040001;
        public static final int tabMedium = 0x7f040000;
        public static final int tabTransparent = 0x7f040002;
        public static final int transparent = 0x7f040005;
        public static final int white = 0x7f040003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f050000;
        public static final int activity_vertical_margin = 0x7f050001;
        public static final int button_height = 0x7f05000a;
        public static final int button_width = 0x7f050009;
        public static final int corner_radius = 0x7f05000c;
        public static final int corner_radius_zero = 0x7f05000d;
        public static final int large_padding = 0x7f050008;
        public static final int large_text_size = 0x7f050004;
        public static final int normal_padding = 0x7f050007;
        public static final int normal_text_size = 0x7f050003;
        public static final int small_button_width = 0x7f05000b;
        public static final int small_margin = 0x7f050002;
        public static final int small_padding = 0x7f050006;
        public static final int small_text_size = 0x7f050005;
        public static final int tab_space = 0x7f05000f;
        public static final int tab_space_bottom_line = 0x7f050011;
        public static final int tab_space_plus1 = 0x7f050010;
        public static final int tab_space_top = 0x7f05000e;
        public static final int tab_space_unselected_top = 0x7f050012;
    }
    public static final class drawable {
        public static final int app_background = 0x7f020000;
        public static final int back_tab = 0x7f020001;
        public static final int bande_header = 0x7f020002;
        public static final int button_enable_gris = 0x7f020003;
        public static final int button_pressed_gris = 0x7f020004;
        public static final int buttontype1 = 0x7f020005;
        public static final int export_normal = 0x7f020006;
        public static final int export_selected = 0x7f020007;
        public static final int fond_blue = 0x7f020008;
        public static final int fond_dark_blue = 0x7f020009;
        public static final int fond_purple = 0x7f02000a;
        public static final int fond_white = 0x7f02000b;
        public static final int fond_white_purple = 0x7f02000c;
        public static final int header = 0x7f02000d;
        public static final int ic_launcher = 0x7f02000e;
        public static final int icon = 0x7f02000f;
        public static final int icon_normal = 0x7f020010;
        public static final int icon_pressed = 0x7f020011;
        public static final int icon_selected = 0x7f020012;
        public static final int icone_repertoire = 0x7f020013;
        public static final int logo_normal = 0x7f020014;
        public static final int logo_selected = 0x7f020015;
        public static final int logoblue = 0x7f020016;
        public static final int logogreen = 0x7f020017;
        public static final int logogrey = 0x7f020018;
        public static final int message_normal = 0x7f020019;
        public static final int message_selected = 0x7f02001a;
        public static final int middle_button = 0x7f02001b;
        public static final int notification = 0x7f02001c;
        public static final int synchronize_normal = 0x7f02001d;
        public static final int synchronize_selected = 0x7f02001e;
        public static final int tab_fake = 0x7f02001f;
        public static final int tab_focus = 0x7f020020;
        public static final int tab_indicator = 0x7f020021;
        public static final int tab_options = 0x7f020022;
        public static final int tab_press = 0x7f020023;
        public static final int tab_selected = 0x7f020024;
        public static final int tab_synchro = 0x7f020025;
        public static final int tab_unselected = 0x7f020026;
    }
    public static final class id {
        public static final int action_settings = 0x7f0a0015;
        public static final int check_encrypted = 0x7f0a0007;
        public static final int fakebutton = 0x7f0a0012;
        public static final int header = 0x7f0a0000;
        public static final int headerFond = 0x7f0a0011;
        public static final int icon = 0x7f0a0013;
        public static final int link_export = 0x7f0a0002;
        public static final int link_import = 0x7f0a0003;
        public static final int message = 0x7f0a0006;
        public static final int numeroManuel = 0x7f0a0004;
        public static final int refreshBlue = 0x7f0a000b;
        public static final int send_button = 0x7f0a0008;
        public static final int test_output = 0x7f0a0001;
        public static final int text_header = 0x7f0a0010;
        public static final int title = 0x7f0a0014;
        public static final int titleBlueVisibility = 0x7f0a0009;
        public static final int titleReceivedMessage = 0x7f0a000e;
        public static final int titleSentMessage = 0x7f0a000c;
        public static final int tvBlueState = 0x7f0a000a;
        public static final int tvReceivedMessage = 0x7f0a000f;
        public static final int tvSentMessage = 0x7f0a000d;
        public static final int vers_repertoire = 0x7f0a0005;
    }
    public static final class layout {
        public static final int activity_dropbox = 0x7f030000;
        public static final int activity_send_with_phone = 0x7f030001;
        public static final int activity_synchronization = 0x7f030002;
        public static final int anim_rotation = 0x7f030003;
        public static final int header = 0x7f030004;
        public static final int main = 0x7f030005;
        public static final int tab_indicator = 0x7f030006;
    }
    public static final class menu {
        public static final int send_with_phone = 0x7f090000;
    }
    public static final class string {
        public static final int Devices = 0x7f060002;
        public static final int action_settings = 0x7f060001;
        public static final int app_name = 0x7f060000;
        public static final int dropbox_expl = 0x7f06000a;
        public static final int export_expl = 0x7f060008;
        public static final int import_expl = 0x7f060009;
        public static final int info = 0x7f060007;
        public static final int title_activity_send_with_phone = 0x7f06000b;
        public static final int title_blue_visibility = 0x7f060003;
        public static final int title_received_message = 0x7f060006;
        public static final int title_sent_message = 0x7f060005;
        public static final int tv_blue_state = 0x7f060004;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
        public static final int TitleText = 0x7f080002;
    }
}
