// Replacement for the country-picker library's OnCountryPickerListener (com.mukesh:country-picker,
// not served): told which country the user picked.
package com.mukesh.countrypicker;

public interface OnCountryPickerListener {
    void onSelectCountry(Country country);
}
