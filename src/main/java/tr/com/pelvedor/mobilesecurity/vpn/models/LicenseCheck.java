/*
 * Mutable model that pairs a license key and a device id with an int app type code. Gson's
 * SerializedName annotations map each underscore-prefixed field to a capitalized JSON key such as
 * LicenseKey.
 */
package tr.com.pelvedor.mobilesecurity.vpn.models;

import com.google.gson.annotations.SerializedName;

public class LicenseCheck {


    @SerializedName("LicenseKey")
    public String _licenseKey;
    @SerializedName("DeviceUniqueId")
    public String _deviceUniqueId;
    @SerializedName("AppType")
    public int _appType;

    /**
     * Leaves both strings null and the app type at 0, which equals AppType.Undefined; Gson can
     * also use this constructor when it reads JSON.
     */
    public LicenseCheck() {
    }

    public LicenseCheck(String licenseKey, String deviceUniqueId, int appType) {
        _licenseKey = licenseKey;
        _deviceUniqueId = deviceUniqueId;
        _appType = appType;
    }

    public int getAppType() {
        return _appType;
    }

    public String getDeviceUniqueId() {
        return _deviceUniqueId;
    }

    public String getLicenseKey() {
        return _licenseKey;
    }

    public void setAppType(int appType) {
        this._appType = appType;
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        this._deviceUniqueId = deviceUniqueId;
    }

    public void setLicenseKey(String licenseKey) {
        this._licenseKey = licenseKey;
    }


}
