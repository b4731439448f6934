package com.example.nodus;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_gemini_sparkle = 2130968602;

    public static int ic_header_app_icon = 2130968603;

    public static int ic_launcher_background = 2130968604;

    public static int ic_launcher_foreground = 2130968605;

    public static int ic_nodus_symbol = 2130968606;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_foreground_layer = 2131230721;

    public static int ic_launcher_round = 2131230722;
  }

  public static final class raw {
    private raw() {}

    public static int switch_database = 2131296256;

    public static int vlan_mapping = 2131296257;
  }

  public static final class string {
    private string() {}

    public static int adapter_recommendation_desc = 2131361792;

    public static int adapter_recommendation_title = 2131361793;

    public static int add_vlan = 2131361794;

    public static int app_name = 2131361798;

    public static int cancel = 2131361806;

    public static int connect_usb = 2131361809;

    public static int error = 2131361813;

    public static int grant_usb = 2131361814;

    public static int history = 2131361815;

    public static int new_scan = 2131361886;

    public static int no = 2131361887;

    public static int no_mapping = 2131361888;

    public static int poe = 2131361890;

    public static int port_label = 2131361891;

    public static int ports = 2131361892;

    public static int pro_mode = 2131361893;

    public static int save = 2131361896;

    public static int save_error = 2131361897;

    public static int save_vlan = 2131361898;

    public static int scan_saved = 2131361899;

    public static int scanning = 2131361900;

    public static int speed = 2131361903;

    public static int switch_info = 2131361908;

    public static int switch_label = 2131361909;

    public static int title_network_check = 2131361913;

    public static int unknown = 2131361916;

    public static int vlan_desc = 2131361917;

    public static int vlan_label = 2131361918;

    public static int vlan_name = 2131361919;

    public static int waiting_lldp_cdp = 2131361920;

    public static int waiting_vlan = 2131361921;

    public static int yes = 2131361922;
  }

  public static final class style {
    private style() {}

    public static int Theme_Nodus = 2131427337;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131558400;

    public static int data_extraction_rules = 2131558401;

    public static int file_paths = 2131558402;

    public static int usb_device_filter = 2131558403;
  }
}
