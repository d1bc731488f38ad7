package com.valvirix.sactin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvirix.sactin.lfskpuram";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "clientschool";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.9";
  public static final String BASE_URL = "https://clientschool.vendor.example";
  public static final String DB_NAME = "clientschoolddf667s4";
  public static final String HLS_BASE_URL = "http://live.vendor.example:5080/";
  public static final boolean HAS_BULK_VOICE = false;
  public static final String PG_API_KEY = "";
  public static final boolean HAS_SACTIN_MEET = false;
  public static final String RTMP_URL = "rtmp://live.vendor.example/LiveApp/";
  public static final String WEBRTC_BASE_URL = "wss://live.vendor.example:5443/WebRTCAppEE/websocket";
  public static final String WEBRTC_LIVE_APP_BASE_URL = "ws://live.vendor.example:5080/LiveApp/websocket";
  public static final boolean HAS_DOWNLOAD_OPTION = true;
}
