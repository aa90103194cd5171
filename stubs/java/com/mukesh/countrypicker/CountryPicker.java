// Replacement for the country-picker library's CountryPicker (com.mukesh:country-picker, not
// served): finds a Country by its ISO code among libphonenumber's regions. The app never shows
// the picker dialog, so the builder's context and listener are not kept.
package com.mukesh.countrypicker;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class CountryPicker {

    private CountryPicker() {
    }

    public Country getCountryByISO(String iso) {
        if (iso == null) {
            return null;
        }
        String code = iso.toUpperCase(Locale.US);
        if (!PhoneNumberUtil.getInstance().getSupportedRegions().contains(code)) {
            return null;
        }
        return new Country(code);
    }

    public static class Builder {

        public Builder with(Context context) {
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            return this;
        }

        public CountryPicker build() {
            return new CountryPicker();
        }
    }
}
