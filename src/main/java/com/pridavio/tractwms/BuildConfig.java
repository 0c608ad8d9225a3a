package com.pridavio.tractwms;

public final class BuildConfig  {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pridavio.tractwms";
  public static final String BUILD_TYPE = "release";
  public static final String DB_Request = "wappie.php";
  public static final String auth_imgurl = "imagehost.example/images/wappie.png";
  public static final String VERSION_NAME = "0.9.24g";
  public static final int VERSION_CODE = 110;
}
