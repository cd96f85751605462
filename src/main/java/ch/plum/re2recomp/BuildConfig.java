package ch.plum.re2recomp;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ch.plum.re2recomp";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.3.1";
  // Field from build type
  public static final boolean LAZY_JIT = true;
}
