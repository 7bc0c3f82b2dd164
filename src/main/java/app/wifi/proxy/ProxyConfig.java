/*
 * Holds the mutable proxy settings shared by the Wi-Fi menu items. The mode starts as NONE and all
 * text fields start null.
 */
package app.wifi.proxy;

import com.tallavia.prodigiupdater.R;

public class ProxyConfig
{
    /**
     * ProxyModeItem.select picks a mode by position, so reordering these constants changes which
     * list entry selects which mode.
     */
    public enum ProxyMode
    {
        NONE(R.string.wifi_proxy_settings_none),
        MANUAL(R.string.wifi_proxy_settings_manual),
        AUTO(R.string.wifi_proxy_settings_auto);

        public final int labelResId;
        ProxyMode(final int labelResId)
        {
            this.labelResId = labelResId;
        }
    }

    public ProxyMode mode = ProxyMode.NONE;

    public String hostname;
    /**
     * The port is kept as text, exactly as typed in PortItem.
     */
    public String port;
    public String exclusionList;
}
