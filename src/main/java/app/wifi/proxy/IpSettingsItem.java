/*
 * Shows whether IP settings are DHCP or static, and routes both activate and toggle through
 * handleToggle. While dhcp is true, handleToggle only posts a warning toast 300 ms later and
 * leaves the setting unchanged. Otherwise it sets dhcp back to true.
 */
package app.wifi.proxy;

import app.menu2.BaseMenuItem;
import app.menu2.MenuType;
import app.speech.verbosity.LocalizedString;
import app.toast.ToastDuration;
import app.toast.ToastManager;
import app.toast.ToastPosition;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import java.util.Objects;

public class IpSettingsItem extends BaseMenuItem
{
    /**
     * The title reads entry 0 of the wifi_ip_settings array when this is true and entry 1 when it
     * is false, so the array needs at least two entries.
     */
    public boolean dhcp;
    public ProxyConfig proxyConfig;
    public ToastManager toastManager = new ToastManager();

    public IpSettingsItem(final ProxyConfig proxyConfig)
    {
        super(R.string.wifi_ip_settings, null);
        this.dhcp = true;
        this.proxyConfig = proxyConfig;
    }

    @Override
    public boolean activate(final boolean fromTouch)
    {
        handleToggle();
        return true;
    }

    public final void handleToggle()
    {
        if (dhcp)
        {
            // The toast is posted to the UI thread after a 300 ms delay.
            CommonActivity.postDelayedToUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final LocalizedString message = CommonApplication.resourceHelper.getLocalized(R.string.proxy_ip_settings_static_warning);
                    toastManager.showInterruptible(message, ToastDuration.LONG, ToastPosition.CENTERED);
                }
            }, 300);
        }
        else
        {
            dhcp = true;
            // This throws NullPointerException if the item was built without a config.
            Objects.requireNonNull(proxyConfig);
        }
    }

    @Override
    public MenuType getType()
    {
        return MenuType.ITEM;
    }

    @Override
    public LocalizedString getCurrentTitle()
    {
        final LocalizedString[] ipSettings = CommonApplication.resourceHelper.getLocalizedArray(R.array.wifi_ip_settings);
        final LocalizedString title;
        if (dhcp)
        {
            title = ipSettings[0];
        }
        else
        {
            title = ipSettings[1];
        }

        return title;
    }

    @Override
    public boolean toggle(final boolean fromTouch)
    {
        handleToggle();
        return true;
    }
}
