package com.tc.cm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tc.cm.bj";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "TCBeijing";
  public static final int VERSION_CODE = 2019070903;
  public static final String VERSION_NAME = "4.1.5";
  public static final String BAIDU_PUSH_KEY = "YOUR_BAIDU_PUSH_KEY";
  public static final String SINA_CONSUMER_KEY = "YOUR_SINA_CONSUMER_KEY";
  public static final String SINA_CONSUMER_SECRET = "YOUR_SINA_CONSUMER_SECRET";
  public static final String TENCENT_CONSUMER_KEY = "YOUR_TENCENT_CONSUMER_KEY";
  public static final String TENCENT_CONSUMER_SECRET = "YOUR_TENCENT_CONSUMER_SECRET";
  public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
  public static final String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";
  public static final String CM_SHARE_PREFERENCE = "CMBJ_SHARE_PREFERENCE";
  public static final String FLAVOR_channel = "TC";
  public static final String FLAVOR_city = "beijing";
  public static final int INIT_METRO_ID = 2;
}
