package com.valleto.slotbonanza;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.valleto.slotbonanza";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "prodAndroid";
  public final static int VERSION_CODE = 3338;
  public final static String VERSION_NAME = "2.404";
}
