package fr.drasatra.engine;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "fr.drasatra.engine";
  public static final String BUILD_TYPE = "release";
  public static final String EXTRA_CANVRS_MOBAPP_PREPROD_URL = "mobapp-preprod.provider.example";
}
