/*
 * Holds the fields of a purchase check: SKU, device id, package name, payload and two int codes.
 * Gson reads and writes each field under the JSON name in its SerializedName annotation. Renaming
 * a Java field therefore leaves the wire format unchanged, but editing an annotation changes it.
 */
package tr.com.pelvedor.mobilesecurity.vpn.models;

import com.google.gson.annotations.SerializedName;

public class PurchaseCheck {
    @SerializedName("Sku")
    public String _sku;
    @SerializedName("DeviceUniqueId")
    public String _deviceUniqueId;
    @SerializedName("PackageName")
    public String _packageName;
    @SerializedName("Payload")
    public String _payload;
    @SerializedName("AppType")
    public int _appType;
    /**
     * A bare int; no named constants for it are shown here, so the caller chooses the value.
     */
    @SerializedName("MobileDeviceType")
    public int _mobileDeviceType;


    /**
     * This is the only constructor, and it takes all six values in field order. Because there is
     * no no-argument constructor, Gson creates instances by its own allocation when it
     * deserializes and does not run this body.
     */
    public PurchaseCheck(String sku, String deviceUniqueId, String packageName, String payload, int appType, int mobileDeviceType) {
        this._sku = sku;
        this._deviceUniqueId = deviceUniqueId;
        this._packageName = packageName;
        this._payload = payload;
        this._appType = appType;
        this._mobileDeviceType = mobileDeviceType;
    }

    public int getAppType() {
        return _appType;
    }

    public String getDeviceUniqueId() {
        return _deviceUniqueId;
    }

    public int getMobileDeviceType() {
        return _mobileDeviceType;
    }

    public String getPackageName() {
        return _packageName;
    }

    public String getPayload() {
        return _payload;
    }

    public String getSku() {
        return _sku;
    }

    public void setAppType(int appType) {
        this._appType = appType;
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        this._deviceUniqueId = deviceUniqueId;
    }

    public void setMobileDeviceType(int mobileDeviceType) {
        this._mobileDeviceType = mobileDeviceType;
    }

    public void setPackageName(String packageName) {
        this._packageName = packageName;
    }

    public void setPayload(String payload) {
        this._payload = payload;
    }

    public void setSku(String sku) {
        this._sku = sku;
    }

}
