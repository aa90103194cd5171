package tn.creativeteam.chargi;

public class MyConstants {

    // Codes of error that can be received from Parse
    public static final int PARSE_ERROR_OBJECT_NOT_FOUND = 101;
    /**
     * Values must match the error codes the Parse backend reports, since they are compared with
     * codes from its exceptions.
     */
    public static final int PARSE_ERROR_CODE_UserEmailTaken = 203;



    // Permission and request codes

    public static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1000;
    /**
     * Request codes must stay distinct from each other within one activity so each returned result
     * can be matched to its request.
     */
    public static final int CAMERA_REQUEST_PICTURE_1 = 1111;
    public static final int CAMERA_REQUEST_PICTURE_2 = 2222;
    public static final int RC_HANDLE_CAMERA_PERM = 2;
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 3;



    // Operator selection

    public static final int MAX_NUMBER_OF_SELECTED_OPERATORS = 3;




    // Data transfer with intents

    // Code USSD configuration
    public static final String EXTRA_CURRENT_SIM_OPERATOR_NAME = "currentOperatorName";
    /**
     * Extra keys are shared by the sending and receiving activities; changing a value on one side
     * only makes the extra read as absent.
     */
    public static final String EXTRA_CURRENT_SIM_OPERATOR_MCC_MNC = "currentOperatorMncMcc";

    // Ocr capture
    public static final String DETECTED_SECRET_CODE_TRIMMED = "secretCodeTrimmed";
    public static final String DETECTED_SECRET_CODE_BRUT = "secretCodeBrut";

    //Locale
    public static final String EXTRA_CURRENT_NETWORK_ISO_COUNTRY_CODE="networkCountryIsoCode";
    public static final String EXTRA_CURRENT_SIM_ISO_COUNTRY_CODE="simCountryIsoCode";

    public static final String EXTRA_COUNTRY_OF_OPERATOR_TO_CONFIG="countryOfOperatorToConfig";
    public static final String EXTRA_NAME_OF_OPERATOR_TO_CONFIG="nameOfOperatorToConfig";
    public static final String EXTRA_MCC_CODE_OF_OPERATOR_TO_CONFIG="codeMccOfOperatorToConfig";
    public static final String EXTRA_MNC_CODE_OF_OPERATOR_TO_CONFIG="codeMncOfOperatorToConfig";
    public static final String EXTRA_CODE_OF_OPERATOR_TO_CONFIG="codeOfOperatorToConfig";



    // Constants
    // Keys for the minimum and maximum length of a ussd secret code
    public static final String MIN_LENGTH_OF_SECRET_CODE = "minLengthOfSecretCode";
    /**
     * These are storage keys, not the lengths themselves.
     */
    public static final String MAX_LENGTH_OF_SECRET_CODE = "maxLengthOfSecretCode";

    public static final String SELECTED_OPERATOR_LIST = "selectedOperatorList";

    public static final String APP_TITLE = "Balance Refiller App";
    public static final String APP_PACKAGE_NAME = "tn.creativeteam.chargi";

    public static final int MAX_NUMBER_OF_SUCCESSIVE_PERMISSION_REQUESTS = 2;



    // Profile items constants
    public static final int BONUS_PROFILE_ITEM = 10;



    // Invitation constants
    public static final int INVITATION_CHANNEL_EMAIL_SMS = 1;
    public static final int INVITATION_CHANNEL_SOCIAL_MEDIA = 2;
    /**
     * A percentage, so valid values run from 0 to 100.
     */
    public static final int INVITE_FREQUENCY = 40; // percentage of invitation during the use of Chargy app

    public static final long RIPPLE_DURATION = 250L;



    // Constants related to the camera
    public static final int CAMERA_PICTURE_QUALITY = 40;
    /**
     * An alpha on the 0 to 255 scale, so 60 leaves the fill mostly transparent.
     */
    public static final int GUIDE_BOX_TRANSPARENCY = 60;
    public static final float SCAN_FREQUENCY = 30;
    public static final boolean SEND_EMAIL_ON_ERROR = false;

    // Pinned operators
    public static final String SELECTED_OPERATOR_PINNED_LIST = "selectedOperators";

    // Reward system
    public static final int BONUS_INVITATION_ACCEPTANCE_BONUS = 10;

    // App rater configuration parameters
    public static final int APP_RATER_DAYS_UNTIL_PROMPT = 0;
    public static final int APP_RATER_LAUNCHES_UNTIL_PROMPT = 0;
    public static final int APP_RATER_OPENING_FREQUENCY = 50;



}
