package fr.obderia.sinimo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fr.obderia.sinimo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pro";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "1.3.4";
    public static final String BASE_PATH = "https://api.app.example/";
    public static final String BASE_PATH_FILE = "https://files.app.example/";
    public static final String TOPIC = "PROD_";
    public static final String PASSO_ONO = "PASSWORD_PART_ONE_PLACEHOLDER";
    public static final String PASSO_OTWO = "PASSWORD_PART_TWO_PLACEHOLDER";
    public static final String PASSO_OTHREE = "PASSWORD_PART_THREE_PLACEHOLDER";
    public static final String USO = "app_user";
}
