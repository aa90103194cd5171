/*
 * A plain holder filled by one constructor call, often from a stored ParseObject. Every field
 * except the selection flag is fixed after construction, and only the selection flag has a setter.
 * The refill prefix, suffix, method and secret-code digit count are carried as given; nothing in
 * this class checks or combines them.
 */
package tn.creativeteam.chargi.model;

import com.parse.ParseObject;

/**
 * A mobile operator as the lists show it. operatorParseObject is the stored object it was read
 * from (null when the caller has none).
 */
public class Operator {

    private String objectId;
    private String countryName;
    private String countryIsoCode;
    private String operatorName;
    /**
     * The combined code is kept as a string next to the separate mcc and mnc ints. The constructor
     * does not check that they agree.
     */
    private String mccMnc;
    private int mcc;
    private int mnc;
    private String refillCodePrefix;
    private String refillCodeSuffix;
    private String refillMethod;
    private boolean isWellConfigured;
    private int numberOfSecretCodeDigits;
    /**
     * This is the only field that can change after construction, and only through setSelected.
     */
    private boolean isSelected;
    /**
     * This is kept by reference, so changes made to that ParseObject elsewhere show through
     * getOperatorParseObject.
     */
    private ParseObject operatorParseObject;

    public Operator(String objectId, String countryName, String countryIsoCode, String operatorName, String mccMnc,
                    int mcc, int mnc, String refillCodePrefix, String refillCodeSuffix, String refillMethod,
                    boolean isWellConfigured, int numberOfSecretCodeDigits, boolean isSelected,
                    ParseObject operatorParseObject) {
        // Arguments are stored without null or range checks.
        this.objectId = objectId;
        this.countryName = countryName;
        this.countryIsoCode = countryIsoCode;
        this.operatorName = operatorName;
        this.mccMnc = mccMnc;
        this.mcc = mcc;
        this.mnc = mnc;
        this.refillCodePrefix = refillCodePrefix;
        this.refillCodeSuffix = refillCodeSuffix;
        this.refillMethod = refillMethod;
        this.isWellConfigured = isWellConfigured;
        this.numberOfSecretCodeDigits = numberOfSecretCodeDigits;
        this.isSelected = isSelected;
        this.operatorParseObject = operatorParseObject;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getMccMnc() {
        return mccMnc;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public String getRefillCodePrefix() {
        return refillCodePrefix;
    }

    public String getRefillCodeSuffix() {
        return refillCodeSuffix;
    }

    public String getRefillMethod() {
        return refillMethod;
    }

    public boolean isWellConfigured() {
        return isWellConfigured;
    }

    public int getNumberOfSecretCodeDigits() {
        return numberOfSecretCodeDigits;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * This changes only this object; the stored ParseObject is not touched.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public ParseObject getOperatorParseObject() {
        return operatorParseObject;
    }
}
