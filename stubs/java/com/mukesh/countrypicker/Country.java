// Replacement for the country-picker library's Country (com.mukesh:country-picker, not served):
// a region by its ISO 3166 two-letter code, its dial code from libphonenumber, its English name
// from java.util.Locale and a placeholder flag drawable.
package com.mukesh.countrypicker;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class Country {

    private final String code;

    Country(String code) {
        this.code = code;
    }

    public String getDialCode() {
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(code);
    }

    public String getName() {
        return new Locale("", code).getDisplayCountry(Locale.ENGLISH);
    }

    public int getFlag() {
        return R.drawable.flag_placeholder;
    }
}
