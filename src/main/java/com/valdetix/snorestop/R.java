package com.valdetix.snorestop;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int black = 0x7f050021;
    public static int darkRed = 0x7f05002a;
    public static int eventGreen = 0x7f050031;
    public static int purple_200 = 0x7f05004c;
    public static int purple_500 = 0x7f05004d;
    public static int purple_700 = 0x7f05004e;
    public static int teal_200 = 0x7f05005b;
    public static int teal_700 = 0x7f05005c;
    public static int white = 0x7f05005f;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_close = 0x7f070058;
    public static int ic_launcher = 0x7f070059;
    public static int ic_launcher_background = 0x7f07005a;
    public static int ic_launcher_foreground = 0x7f07005b;
    public static int ic_launcher_round = 0x7f07005c;
    public static int ic_microphone = 0x7f07005d;
    public static int landsc = 0x7f07005e;
    public static int shape_round_bg = 0x7f07006b;
    public static int shape_transparent = 0x7f07006c;
  }

  public static final class id {
    private id() {}
    public static int Layout_alarm_settings = 0x7f080003;
    public static int Layout_ring_settings = 0x7f080004;
    public static int Layout_stats_settings = 0x7f080005;
    public static int Thres_Peak = 0x7f080009;
    public static int about = 0x7f08000a;
    public static int action_settings = 0x7f08003c;
    public static int alarm_isPause = 0x7f080041;
    public static int audioFileName = 0x7f080045;
    public static int audio_canvas = 0x7f080046;
    public static int bluetooth = 0x7f080049;
    public static int btnPause = 0x7f08004b;
    public static int btnPlay = 0x7f08004c;
    public static int btnRescan = 0x7f08004d;
    public static int btnStop = 0x7f08004e;
    public static int buttonBestaetigen = 0x7f08004f;
    public static int buttonSend = 0x7f080051;
    public static int closeButton = 0x7f080056;
    public static int confirm = 0x7f080058;
    public static int cooldownInput = 0x7f08005b;
    public static int data_info = 0x7f08005e;
    public static int delete_records_7d = 0x7f080061;
    public static int delete_stats_7d = 0x7f080062;
    public static int deviceListView = 0x7f080063;
    public static int dialogLayout = 0x7f080064;
    public static int durationAudio = 0x7f080067;
    public static int durationTres = 0x7f080068;
    public static int editTextInput = 0x7f080069;
    public static int eventContentText = 0x7f08006c;
    public static int eventListLayout = 0x7f08006d;
    public static int heartRateDebugTextView = 0x7f080073;
    public static int info = 0x7f08007a;
    public static int layout_monitoring_isPause = 0x7f08007c;
    public static int mainButton = 0x7f080081;
    public static int mainLayout = 0x7f080082;
    public static int maintenance = 0x7f080083;
    public static int monitoring_isPause = 0x7f080086;
    public static int my_toolbar = 0x7f080088;
    public static int playRingtoneButton = 0x7f080092;
    public static int progressBarScan = 0x7f080093;
    public static int recordingStatusText = 0x7f080097;
    public static int records = 0x7f080098;
    public static int ringtoneLengthInput = 0x7f08009b;
    public static int ringtoneNameText = 0x7f08009c;
    public static int rootLayout = 0x7f08009d;
    public static int seekBar = 0x7f0800ac;
    public static int selectRingtoneButton = 0x7f0800ad;
    public static int stats = 0x7f0800b9;
    public static int statsCanvasLayout = 0x7f0800ba;
    public static int statsText = 0x7f0800bb;
    public static int stats_extended = 0x7f0800bc;
    public static int stopAfterInput = 0x7f0800bd;
    public static int switchDarkMode = 0x7f0800c0;
    public static int switch_Start_Stats = 0x7f0800c1;
    public static int switch_alarm_settings = 0x7f0800c2;
    public static int switch_ring_settings = 0x7f0800c3;
    public static int switch_stats_settings = 0x7f0800c4;
    public static int textViewOutput = 0x7f0800d7;
    public static int text_delete = 0x7f0800d8;
    public static int text_main = 0x7f0800d9;
    public static int thresholdInput = 0x7f0800da;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
    public static int dialog_ask_ok = 0x7f0b001e;
    public static int dialog_audio_player = 0x7f0b001f;
    public static int dialog_bluetooth_devices = 0x7f0b0020;
    public static int dialog_event_info = 0x7f0b0021;
    public static int dialog_maintenance = 0x7f0b0022;
    public static int dialog_records = 0x7f0b0023;
    public static int dialog_settings = 0x7f0b0024;
    public static int dialog_stats = 0x7f0b0025;
    public static int dialog_stats_extended = 0x7f0b0026;
    public static int layout = 0x7f0b0027;
  }

  public static final class menu {
    private menu() {}
    public static int main_menu = 0x7f0c0000;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001c;
  }

  public static final class style {
    private style() {}
    public static int AppButtonStyle = 0x7f0f0005;
    public static int AppEditTextStyle = 0x7f0f0006;
    public static int AppTextViewStyle = 0x7f0f0007;
    public static int AppTheme = 0x7f0f0008;
    public static int MyActionMenuText = 0x7f0f00a5;
    public static int MyPopupMenuStyle = 0x7f0f00a6;
    public static int MyToolbarStyle = 0x7f0f00a7;
    public static int MyToolbarTitle = 0x7f0f00a8;
    public static int PopupMenu = 0x7f0f00b3;
    public static int PopupMenu_Transparent = 0x7f0f00b4;
    public static int Theme_SnoreStop = 0x7f0f0114;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f110000;
    public static int data_extraction_rules = 0x7f110001;
  }
}
