package it.app3.android.ar;

public final class R {
  public static final class drawable {
    public static final int balloon_ar_bg=0x7f02000e;
    
    public static final int close=0x7f020028;
  }

  public static final class id {
    public static final int ar_view=0x7f070016;
    public static final int camera_frame=0x7f070015;
    public static final int camera_preview=0x7f070014;
    public static final int radius_seekbar=0x7f070017;
    public static final int points_view=0x7f070018;
    public static final int angle_textview=0x7f070019;
    public static final int num_points_textview=0x7f07001a;
    public static final int pitch_textview=0x7f07001c;
    public static final int roll_textview=0x7f07001b;
    public static final int anglev_textview=0x7f07001d;
    public static final int angleh_textview=0x7f07001e;
    public static final int radius_textview=0x7f07001f;
    public static final int gps_acc_textview=0x7f070020;
    public static final int compass_acc_textview=0x7f070021;
    public static final int gyroscope_acc_textview=0x7f070022;
    
    public static final int sat_fix_textview=0x7f070023;
    public static final int sat_view_textview=0x7f070024;
    public static final int alt_textview=0x7f070025;
    public static final int eye_pos_textview=0x7f070026;
    
    public static final int dummy_preview=0x7f070027;
    
     public static final int balloon_item_title=0x7f07002a;
  }

  public static final class layout {
    public static final int activity_ar=0x7f030001;
    public static final int activity_gl_ar=0x7f030002;
    
    public static final int ar_balloon=0x7f030004;
  }

  public static final class string {
    public static final int app_name=0x7f050000;
  }
}
