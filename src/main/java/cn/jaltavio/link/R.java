package cn.jaltavio.link;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 0x7f050024;
    public static int surface = 0x7f050328;
    public static int surface2 = 0x7f050329;
    public static int card_glass = 0x7f050030;
    public static int input_glass = 0x7f05006e;
    public static int control_glass = 0x7f050036;
    public static int stroke = 0x7f050325;
    public static int stroke2 = 0x7f050326;
    public static int card_stroke = 0x7f050031;
    public static int text = 0x7f050332;
    public static int muted = 0x7f0502fe;
    public static int faint = 0x7f050066;
    public static int link = 0x7f05006f;
    public static int accent = 0x7f050019;
    public static int accent_soft = 0x7f05001c;
    public static int accent_soft2 = 0x7f05001d;
    public static int indigo = 0x7f05006c;
    public static int qr_plate = 0x7f05031e;
    public static int on_ink = 0x7f050301;
    public static int ink = 0x7f05006d;
    public static int success = 0x7f050327;
    public static int danger = 0x7f050037;
    public static int danger_bg = 0x7f050038;
    public static int danger_stroke = 0x7f050039;
    public static int focus_ring = 0x7f050067;
    public static int brand_hover = 0x7f050025;
    public static int tabs_track = 0x7f050331;
    public static int tabs_selected = 0x7f050330;
    public static int white = 0x7f050335;

    public static int panel_surface = 0x7f050314;
    public static int panel_bg = 0x7f050302;
    public static int panel_card_bg = 0x7f050307;
    public static int panel_card = 0x7f050306;
    public static int panel_card_stroke = 0x7f05030a;
    public static int panel_card_hover = 0x7f050308;
    public static int panel_card_press = 0x7f050309;
    public static int panel_stroke = 0x7f050312;
    public static int panel_text = 0x7f050315;
    public static int panel_muted = 0x7f05030f;
    public static int panel_faint = 0x7f05030c;
    public static int panel_link = 0x7f05030d;
    public static int panel_link_hover = 0x7f05030e;
    public static int panel_success = 0x7f050313;
    public static int panel_danger = 0x7f05030b;

    public static int panel_brand = 0x7f050303;
    public static int panel_brand_text = 0x7f050305;
    public static int panel_brand_on_muted = 0x7f050304;
    public static int panel_pill_fill = 0x7f050310;
    public static int panel_pill_hover = 0x7f050311;

    private color() {}
  }

  public static final class drawable {
    public static int app_omp = 0x7f070077;
    public static int app_pi = 0x7f070078;
    public static int aurora_glow = 0x7f070079;
    public static int aurora_glow2 = 0x7f07007a;
    public static int bg_input_underline = 0x7f07007d;
    public static int bg_login_card = 0x7f07007e;
    public static int bg_login_tab_selected = 0x7f07007f;
    public static int bg_login_tabs = 0x7f070080;
    public static int bg_panel_dsh_card = 0x7f070081;
    public static int bg_panel_pill = 0x7f070082;
    public static int dot_status = 0x7f070090;
    public static int dot_status_bad = 0x7f070091;
    public static int ic_app_generic = 0x7f070092;
    public static int ic_back = 0x7f070094;
    public static int ic_close = 0x7f07009d;
    public static int ic_launcher = 0x7f07009f;
    public static int ic_logout = 0x7f0700a0;
    public static int ic_open_in_new = 0x7f0700a8;
    public static int ic_refresh = 0x7f0700a9;
    public static int logo_mark = 0x7f0700ac;
    public static int logo_plate_dark = 0x7f0700ad;
    public static int logo_plate_light = 0x7f0700ae;
    public static int logo_white = 0x7f0700af;

    private drawable() {}
  }

  public static final class id {
    public static int modeTabs = 0x7f080130;
    public static int tabPassword = 0x7f0801e6;
    public static int tabSms = 0x7f0801e7;
    public static int passwordForm = 0x7f080180;
    public static int smsForm = 0x7f0801c3;
    public static int phone = 0x7f080187;
    public static int code = 0x7f080089;
    public static int sendCodeButton = 0x7f0801b8;
    public static int password = 0x7f08017e;
    public static int username = 0x7f080224;
    public static int hint = 0x7f0800f2;
    public static int spinner = 0x7f0801cb;
    public static int icon = 0x7f0800f8;
    public static int passwordLayout = 0x7f080181;
    public static int passwordButton = 0x7f08017f;
    public static int usernameLayout = 0x7f080225;
    public static int phoneLayout = 0x7f080188;
    public static int codeLayout = 0x7f08008a;
    public static int progress = 0x7f08018e;

    public static int rememberAccount = 0x7f080194;
    public static int rememberPhone = 0x7f080195;
    public static int errorView = 0x7f0800cf;
    public static int errorText = 0x7f0800ce;
    public static int retryButton = 0x7f080198;
    public static int toolbar = 0x7f08020e;
    public static int webView = 0x7f080234;
    public static int greeting = 0x7f0800eb;
    public static int btnLogout = 0x7f08006a;
    public static int btnLogoutSheet = 0x7f08006b;
    public static int btnStatus = 0x7f08006d;
    public static int brandMark = 0x7f080069;
    public static int btnSettings = 0x7f08006c;
    public static int btnThirdParty = 0x7f08006e;
    public static int statusDot = 0x7f0801dd;
    public static int statusText = 0x7f0801de;
    public static int retry = 0x7f080197;
    public static int subtitle = 0x7f0801e3;
    public static int dshCard = 0x7f0800ba;
    public static int dshIcon = 0x7f0800bc;
    public static int dshTitle = 0x7f0800be;
    public static int dshDesc = 0x7f0800bb;
    public static int dshPill = 0x7f0800bd;
    public static int sectionCount = 0x7f0801b4;
    public static int appsGrid = 0x7f080053;
    public static int emptyView = 0x7f0800c8;
    public static int buildInfoLine = 0x7f080070;
    public static int aboutText = 0x7f08000e;
    public static int versionText = 0x7f080228;
    public static int btnUpdate = 0x7f08006f;
    public static int version = 0x7f080226;
    public static int versionLine = 0x7f080227;
    public static int update_progress_bar = 0x7f080221;
    public static int update_progress_label = 0x7f080222;
    public static int fail_icon = 0x7f0800d5;
    public static int errorGroup = 0x7f0800cd;
    public static int ssoButton = 0x7f0801d5;
    public static int netbar = 0x7f080158;
    public static int agreementText = 0x7f080049;
    public static int cancel = 0x7f080074;
    public static int back = 0x7f08005c;
    public static int checkUpdate = 0x7f08007f;
    public static int desc = 0x7f0800a3;
    public static int title = 0x7f08020a;
    public static int themeGroup = 0x7f080206;
    public static int themeLight = 0x7f080207;
    public static int themeSystem = 0x7f080208;
    public static int themeDark = 0x7f080205;
    public static int name = 0x7f080150;

    private id() {}
  }

  public static final class layout {
    public static int activity_login = 0x7f0b001d;
    public static int activity_main = 0x7f0b001e;
    public static int activity_sso = 0x7f0b0020;
    public static int activity_web = 0x7f0b0021;
    public static int dialog_panel_settings = 0x7f0b0032;
    public static int dialog_update_progress = 0x7f0b0033;
    public static int item_app = 0x7f0b0036;
    public static int activity_net_wait = 0x7f0b001f;
    public static int activity_legal = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher_round = 0x7f0d0001;
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int login_sms_unavailable = 0x7f0f0049;
    public static int login_sub = 0x7f0f004a;
    public static int login_tab_sms = 0x7f0f004e;
    public static int login_tab_password = 0x7f0f004d;
    public static int login_hint_tunnel = 0x7f0f0043;
    public static int sso_title = 0x7f0f00e9;
    public static int user_line_fmt = 0x7f0f0105;
    public static int logout_confirm = 0x7f0f0050;
    public static int connected_to = 0x7f0f0030;
    public static int refresh = 0x7f0f00e1;
    public static int logout_confirm_msg = 0x7f0f0051;
    public static int workbench = 0x7f0f0108;
    public static int login_code_hint = 0x7f0f0040;
    public static int or = 0x7f0f00bb;
    public static int no_apps = 0x7f0f00b7;
    public static int username_hint = 0x7f0f0106;
    public static int login_success_body = 0x7f0f004b;
    public static int cancel = 0x7f0f002b;
    public static int login_failed = 0x7f0f0042;
    public static int ok = 0x7f0f00b8;
    public static int net_hint = 0x7f0f00b6;
    public static int login_remember_phone = 0x7f0f0046;
    public static int login_remember_account = 0x7f0f0045;
    public static int login_agreement_privacy = 0x7f0f003e;
    public static int login_agreement_terms = 0x7f0f003f;
    public static int login_agreement_and = 0x7f0f003c;
    public static int app_name = 0x7f0f001c;
    public static int login_agreement_prefix = 0x7f0f003d;
    public static int update_available_entry = 0x7f0f00ef;
    public static int update_downloading = 0x7f0f00f4;
    public static int update_current_version = 0x7f0f00f3;
    public static int update_check_entry = 0x7f0f00f0;
    public static int update_need_install_permission_title = 0x7f0f00fd;
    public static int update_need_install_permission_msg = 0x7f0f00fc;
    public static int update_size = 0x7f0f0102;
    public static int update_go_settings = 0x7f0f00f9;
    public static int update_checking = 0x7f0f00f2;
    public static int update_title = 0x7f0f0103;
    public static int update_failed_title = 0x7f0f00f8;
    public static int login_phone_hint = 0x7f0f0044;
    public static int login_send_code_wait = 0x7f0f0048;
    public static int update_notes = 0x7f0f00ff;
    public static int panel_settings = 0x7f0f00d0;
    public static int update_check_failed = 0x7f0f00f1;
    public static int login_error_title = 0x7f0f0041;
    public static int update_failed_generic = 0x7f0f00f7;
    public static int password_login = 0x7f0f00db;
    public static int update_title_force = 0x7f0f0104;
    public static int third_party_open_web = 0x7f0f00ec;
    public static int update_new_version = 0x7f0f00fe;
    public static int third_party_title = 0x7f0f00ed;
    public static int panel_logout = 0x7f0f00c6;

    public static int panel_empty_title = 0x7f0f00c4;
    public static int panel_opening = 0x7f0f00c9;
    public static int legal_back = 0x7f0f0039;
    public static int legal_privacy_title = 0x7f0f003a;
    public static int legal_terms_title = 0x7f0f003b;
    public static int login_send_code = 0x7f0f0047;
    public static int login_success_title = 0x7f0f004c;
    public static int logout = 0x7f0f004f;
    public static int open = 0x7f0f00b9;
    public static int open_browser = 0x7f0f00ba;
    public static int panel_about = 0x7f0f00bc;
    public static int panel_appearance = 0x7f0f00bd;
    public static int panel_build_commit_fmt = 0x7f0f00be;
    public static int panel_dsh_desc = 0x7f0f00bf;
    public static int panel_dsh_desc_short = 0x7f0f00c0;
    public static int panel_dsh_disabled = 0x7f0f00c1;
    public static int panel_dsh_title = 0x7f0f00c2;
    public static int panel_empty_sub = 0x7f0f00c3;
    public static int panel_greeting_fmt = 0x7f0f00c5;
    public static int panel_network_unstable = 0x7f0f00c7;
    public static int panel_open_failed = 0x7f0f00c8;
    public static int panel_page_failed = 0x7f0f00ca;
    public static int panel_preparing = 0x7f0f00cb;
    public static int panel_retry = 0x7f0f00cc;
    public static int panel_run_status = 0x7f0f00cd;
    public static int panel_section = 0x7f0f00ce;
    public static int panel_section_count_fmt = 0x7f0f00cf;
    public static int panel_start = 0x7f0f00d1;
    public static int panel_status_account_fmt = 0x7f0f00d2;
    public static int panel_status_network_fmt = 0x7f0f00d3;
    public static int panel_theme_dark = 0x7f0f00d4;
    public static int panel_theme_light = 0x7f0f00d5;
    public static int panel_theme_system = 0x7f0f00d6;
    public static int panel_third_party = 0x7f0f00d7;
    public static int panel_update_check = 0x7f0f00d8;
    public static int panel_version_fmt = 0x7f0f00d9;
    public static int password_hint = 0x7f0f00da;
    public static int sso_login = 0x7f0f00e8;
    public static int third_party_close = 0x7f0f00eb;
    public static int third_party_unavailable = 0x7f0f00ee;
    public static int update_entry_hint = 0x7f0f00f5;
    public static int update_entry_link = 0x7f0f00f6;
    public static int update_later = 0x7f0f00fa;
    public static int update_latest = 0x7f0f00fb;
    public static int update_now = 0x7f0f0100;
    public static int update_progress_pct = 0x7f0f0101;
    public static int version_fmt = 0x7f0f0107;

    private string() {}
  }

  public static final class style {
    public static int Theme_JaltaVio = 0x7f100227;
    public static int Widget_JaltaVio_Button_Login = 0x7f10033d;
    public static int Widget_JaltaVio_Button_Primary = 0x7f10033e;
    public static int Widget_JaltaVio_Button_Secondary = 0x7f10033f;
    public static int Widget_JaltaVio_TextInput = 0x7f100340;
    public static int Widget_JaltaVio_TextInput_Edit = 0x7f100341;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;

    private xml() {}
  }
}
