/*
 * Gson maps the JSON field LicenseResult onto this boolean, which the getter returns.
 */
package app.billing.model;

import com.google.gson.annotations.SerializedName;

public class LicenseResponse {

    @SerializedName("LicenseResult")
    public boolean licenseResult ;

    public boolean getLicenseResult() {
        return licenseResult;
    }
}
