package il.co.mimelor.smartglasses;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "il.co.mimelor.smartglasses";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 64;
  public static final String VERSION_NAME = "1.8-mother";
  public static final String GOOGLE_STT_API_KEY = "";
  public static final String DEEPGRAM_API_KEY = "";
  public static final String SONIOX_API_KEY = "";
  public static final String MOTHER_FIREBASE_PROJECT = "your-firebase-project-id";
  public static final String MOTHER_PROFILE_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEEEsuPNy/D9MDwcxPIPuo4SCctzqHlUORj/wN92afdSqYwPTISuxhqspR1vT0/NC4I3FHI0DvJ5khFzzEYNkCMQ==";
  public static final String MOTHER_PROFILE_CHANNEL = "mother-commercial";
  public static final String MOTHER_SYNC_URL = "https://functions.example/motherCommercialSync";
  public static final String SONIOX_TOKEN_URL = "https://token-issuer.example/motherCommercialToken/v1/token";
  public static final boolean SONIOX_DIRECT_TRIAL = false;
  public static final boolean SONIOX_LOCAL_TRIAL = false;
  public static final boolean SONIOX_REMOTE_TRIAL = false;
  public static final boolean SONIOX_MICROPHONE_SERVICE = true;
  public static final boolean STV_ORIGINAL_LICENSE = true;
  public static final boolean REDMI_PRIVATE = false;
}
