/*
 * Tracks VPN traffic in a window that starts at a stored time and lasts one calendar day, keeping
 * the running total in QuotaPreferences. consumeQuota adds each reported byte delta and resets the
 * window once it has passed. For installs without an activated license, it reports a stopped state
 * when the total passes 100 MB.
 */
package vpn.data;

import android.content.Context;

import de.blinkt.openvpn.core.VpnStatus;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class QuotaManager {

    public Context context;

    public QuotaManager(Context context) {
        this.context = context;
    }

    /**
     * Uses binary megabytes with two decimals, so 1,572,864 bytes gives "1.50"; the decimal
     * separator follows the default locale.
     */
    public String formatMegabytes(long byteCount) {
        float mb = byteCount / (1024f * 1024f);
        return new DecimalFormat("0.00").format(mb);
    }

    /**
     * With the default start time of 0 the window ended long ago, so the first call returns true
     * and causes a reset.
     */
    public final boolean isDailyQuotaExpired() {
        Calendar calStart = Calendar.getInstance();
        calStart.setTimeInMillis(QuotaPreferences.getInstance(context).getByteCountStartTime());
        calStart.add(Calendar.DAY_OF_MONTH, 1);
        long buffer = calStart.getTimeInMillis();
        Date today = new Date();
        long current = today.getTime();
        return current > buffer;
    }

    public boolean consumeQuota(long uplinkByteCount, long downlinkByteCount) {
        boolean retval = true;
        if (QuotaPreferences.getInstance(context).isLicenseKeyActivated()) {
            // When the window has passed, this delta is dropped rather than counted into the new
            // window.
            if (isDailyQuotaExpired()) {
                resetDailyQuota();
            } else {
                // Licensed installs still add to the count but skip the limit check, so retval
                // stays true.
                QuotaPreferences.getInstance(context).setDailyByteCount(uplinkByteCount + downlinkByteCount + QuotaPreferences.getInstance(context).getDailyByteCount());
            }
        } else {
            if (isDailyQuotaExpired()) {
                resetDailyQuota();
            } else {
                long dailyByteCount = uplinkByteCount + downlinkByteCount + QuotaPreferences.getInstance(context).getDailyByteCount();
                QuotaPreferences.getInstance(context).setDailyByteCount(dailyByteCount);
                // The limit is 104,857,600 bytes and is compared against the total including this
                // delta, so the call that crosses it returns false.
                if (dailyByteCount > 100 * 1024 * 1024) {
                    // daily quota exceeded: report the stopped state
                    VpnStatus.updateStateString("PELVEDOR_VPN_STATE_STOPPED_FOR_QUOTA", "");
                    VpnStatus.updateStateString("NOPROCESS", "");
                    retval = false;
                }
            }
        }
        return retval;
    }

    public final void resetDailyQuota() {
        Date today = new Date();
        long current = today.getTime();
        QuotaPreferences.getInstance(context).setByteCountStartTime(current);
        QuotaPreferences.getInstance(context).setDailyByteCount(0);
    }
}
