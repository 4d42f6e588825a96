package com.example.delivery;

public final class R {

  private R() {}

  public static final class color {
    /**
     * @ color/black
     */
    public static final int black = 2131034145;

    /**
     * @ color/purple_200
     */
    public static final int purple_200 = 2131034736;

    /**
     * @ color/purple_500
     */
    public static final int purple_500 = 2131034737;

    /**
     * @ color/purple_700
     */
    public static final int purple_700 = 2131034738;

    /**
     * @ color/teal_200
     */
    public static final int teal_200 = 2131034751;

    /**
     * @ color/teal_700
     */
    public static final int teal_700 = 2131034752;

    /**
     * @ color/white
     */
    public static final int white = 2131034755;

    private color() {}
  }

  public static final class drawable {
    /**
     * @ drawable/ic_launcher_background
     */
    public static final int ic_launcher_background = 2131165323;

    /**
     * @ drawable/ic_launcher_foreground
     */
    public static final int ic_launcher_foreground = 2131165324;

    private drawable() {}
  }

  public static final class id {
    /**
     * @ id/no_internet_imageview
     */
    public static final int no_internet_imageview = 2131230996;

    /**
     * @ id/no_internet_layout
     */
    public static final int no_internet_layout = 2131230997;

    /**
     * @ id/no_internet_textview
     */
    public static final int no_internet_textview = 2131230998;

    /**
     * @ id/web_view
     */
    public static final int web_view = 2131231162;

    private id() {}
  }

  public static final class layout {
    /**
     * @ layout/activity_main
     */
    public static final int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    /**
     * @ mipmap/ic_launcher
     */
    public static final int ic_launcher = 2131558400;

    /**
     * @ mipmap/ic_launcher_foreground
     */
    public static final int ic_launcher_foreground = 2131558401;

    /**
     * @ mipmap/ic_launcher_round
     */
    public static final int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    /**
     * @ string/app_name
     */
    public static final int app_name = 2131689500;

    private string() {}
  }

  public static final class style {
    /**
     * @ style/Theme.Delivery
     */
    public static final int Theme_Delivery = 2131755538;

    private style() {}
  }

  public static final class xml {
    /**
     * @ xml/backup_rules
     */
    public static final int backup_rules = 2131886080;

    /**
     * @ xml/data_extraction_rules
     */
    public static final int data_extraction_rules = 2131886081;

    private xml() {}
  }
}
