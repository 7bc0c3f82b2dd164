/*
 * Builds the advanced Wi-Fi menu from one shared ProxyConfig that every child item reads and
 * writes in place. Choosing a proxy mode clears the fields that mode does not use. Hostname and
 * port are enabled only in MANUAL, and the exclusion list only in AUTO. Each text item commits its
 * value when the IME done action fires, then hides the system UI and goes back one level.
 */
package app.wifi.proxy;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.menu.MenuItemAction;
import app.menu.MenuNavigator;
import app.menu2.ArrowMenuItem;
import app.menu2.BaseMenuItem;
import app.menu2.InputMenuItem;
import app.menu2.MenuType;
import app.menu2.PreferenceMenuItem;
import app.preferences.ConfigurableList;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import java.util.LinkedList;

public class AdvancedWifiSettings extends ArrowMenuItem
{
    /**
     * This is the same instance passed to IpSettingsItem, so edits made anywhere in this menu land
     * in one object.
     */
    public final ProxyConfig proxyConfig;

    public AdvancedWifiSettings(final ProxyConfig proxyConfig)
    {
        super(R.string.settings_wifi_advanced_options);
        this.proxyConfig = proxyConfig;

        this.addChild(new PreferenceMenuItem(new ProxyModeItem()));
        this.addChild(new HostnameItem());
        this.addChild(new PortItem());
        this.addChild(new ExclusionListItem());
        this.addChild(new IpSettingsItem(proxyConfig));
    }

    /**
     * Picks the proxy mode from a list. Its title is always the label of the current mode.
     */
    public class ProxyModeItem extends BaseMenuItem implements ConfigurableList
    {
        public ProxyModeItem()
        {
            super(R.string.proxy_settings_title, null);
        }

        @Override
        public MenuItemAction getAction()
        {
            return MenuNavigator.GO_PARENT_ACTION;
        }

        /**
         * The list order must match the ProxyMode declaration order, because select maps a
         * position to a mode. Example: the second entry, Manual, is index 1, which gives
         * values()[1], MANUAL.
         */
        @Override
        public Iterable<LocalizedString> getEntries()
        {
            final LinkedList<LocalizedString> modes = new LinkedList<>();
            modes.add(CommonApplication.resourceHelper.getLocalized(R.string.wifi_proxy_settings_none));
            modes.add(CommonApplication.resourceHelper.getLocalized(R.string.wifi_proxy_settings_manual));
            modes.add(CommonApplication.resourceHelper.getLocalized(R.string.wifi_proxy_settings_auto));
            return modes;
        }

        @Override
        public MenuType getType()
        {
            return MenuType.LABEL;
        }

        @Override
        public void select(final int index)
        {
            // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException before any field
            // changes.
            proxyConfig.mode = ProxyConfig.ProxyMode.values()[index];
            switch (proxyConfig.mode)
            {
                // NONE uses no proxy fields, so all three are cleared.
                case NONE:
                {
                    proxyConfig.hostname = null;
                    proxyConfig.port = null;
                    proxyConfig.exclusionList = null;
                    break;
                }
                // MANUAL keeps the hostname and port and drops the exclusion list.
                case MANUAL:
                {
                    proxyConfig.exclusionList = null;
                    break;
                }
                // AUTO keeps the exclusion list and drops the hostname and port.
                case AUTO:
                {
                    proxyConfig.hostname = null;
                    proxyConfig.port = null;
                    break;
                }
            }
        }

        @Override
        public LocalizedString getCurrentTitle()
        {
            return CommonApplication.resourceHelper.getLocalized(proxyConfig.mode.labelResId);
        }

        @Override
        public boolean isAlwaysSpoken()
        {
            return false;
        }

        /**
         * Returning false from activate and toggle leaves these gestures unhandled, so only list
         * selection changes the mode.
         */
        @Override
        public boolean activate(final boolean fromTouch)
        {
            return false;
        }

        @Override
        public boolean toggle(final boolean fromTouch)
        {
            return false;
        }
    }

    public class HostnameItem extends ArrowMenuItem implements TextView.OnEditorActionListener
    {
        public HostnameItem()
        {
            super(R.string.proxy_hostname_label);
            // The input is seeded with the hostname current when the menu is built.
            this.addChild(new InputMenuItem(proxyConfig.hostname, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, this));
            customTitle = CommonApplication.resourceHelper.getLocalized(R.string.proxy_hostname_label);
        }

        public void onDeactivate()
        {
            CommonActivity.instance.hideKeyboard();
        }

        @Override
        public boolean isEnabled()
        {
            return proxyConfig.mode == ProxyConfig.ProxyMode.MANUAL;
        }

        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
        {
            // Only the done action commits the text. Returning false leaves the event unconsumed
            // by this listener.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                // The raw text is stored without validation, so an empty field stores an empty
                // string rather than null.
                proxyConfig.hostname = v.getText().toString();
                CommonActivity.instance.hideSystemUi();
                CommonActivity.instance.onBackPressed();
            }
            return false;
        }

        @Override
        public LocalizedString getCurrentTitle()
        {
            return new LocalizedString(proxyConfig.hostname);
        }
    }

    public class PortItem extends ArrowMenuItem implements TextView.OnEditorActionListener
    {
        public PortItem()
        {
            super(R.string.proxy_port_label);
            // The number input type limits the keyboard, but the value is still kept as text in
            // proxyConfig.port.
            this.addChild(new InputMenuItem(proxyConfig.port, InputType.TYPE_CLASS_NUMBER,
                    EditorInfo.IME_ACTION_DONE, this));
            customTitle = CommonApplication.resourceHelper.getLocalized(R.string.proxy_port_label);
        }

        public void onDeactivate()
        {
            CommonActivity.instance.hideKeyboard();
        }

        @Override
        public boolean isEnabled()
        {
            return proxyConfig.mode == ProxyConfig.ProxyMode.MANUAL;
        }

        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                proxyConfig.port = v.getText().toString();
                CommonActivity.instance.hideSystemUi();
                CommonActivity.instance.onBackPressed();
            }
            return false;
        }

        @Override
        public LocalizedString getCurrentTitle()
        {
            return new LocalizedString(proxyConfig.port);
        }
    }

    public class ExclusionListItem extends ArrowMenuItem implements TextView.OnEditorActionListener
    {
        public ExclusionListItem()
        {
            super(R.string.proxy_exclusionlist_label);
            // Unlike hostname and port, this input always starts empty rather than from
            // proxyConfig.exclusionList.
            this.addChild(new InputMenuItem("", InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, this));
            customTitle = CommonApplication.resourceHelper.getLocalized(R.string.proxy_exclusionlist_label);
        }

        public void onDeactivate()
        {
            CommonActivity.instance.hideKeyboard();
        }

        @Override
        public boolean isEnabled()
        {
            // The exclusion list is editable only in AUTO, the one mode whose selection keeps this
            // field.
            return proxyConfig.mode == ProxyConfig.ProxyMode.AUTO;
        }

        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                proxyConfig.exclusionList = v.getText().toString();
                CommonActivity.instance.hideSystemUi();
                CommonActivity.instance.onBackPressed();
            }
            return false;
        }

        @Override
        public LocalizedString getCurrentTitle()
        {
            return new LocalizedString(proxyConfig.exclusionList);
        }
    }
}
