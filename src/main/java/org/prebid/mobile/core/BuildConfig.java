package org.prebid.mobile.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "org.prebid.mobile.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "maven";
  public static final String GitHash = "0a4ec68";
  public static final String OMSDK_VERSION = "1.4.10";
  public static final String VERSION = "2.0.3.35";
}
