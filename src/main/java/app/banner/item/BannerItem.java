package app.banner.item;

import app.settings.store.SettingsHolder;

import com.tallavia.prodigi.common.application.CommonApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data type for any Items in the menu banners.
 */
public abstract class BannerItem {
    /** The name or label of this item to be displayed. */
    public String title;
    /** The localized resource IDs of the messages for this item state. */
    public int[] messageIds = null;
    /** Holding changeable properties of current item */
    public SettingsHolder properties;

    public BannerItem() {
        properties = new SettingsHolder();
    }

    /**
     * Returns the localized message for the given state, or an empty string if there is none.
     */
    public String getMessage(int state) {
        // A fresh empty string is the result when there is no message for the state.
        String message = new String();
        int[] messageIds = this.messageIds;
        // Only the upper bound is checked; a negative state throws ArrayIndexOutOfBoundsException.
        // For example, with 2 ids, states 0 and 1 resolve and state 2 gives the empty string.
        return messageIds != null && state <= messageIds.length - 1
                ? message.concat(CommonApplication.context.getString(messageIds[state]))
                : message;
    }

    /**
     * Returns the label of this item.
     */
    public abstract String getLabel();

    /**
     * Returns a description for the given direction.
     */
    public abstract String getDescription(int direction);

    /**
     * Changes the BannerItem property which is referenced by named argument.
     *
     * @param parameter Parameter name of VALUE we want to change
     * @param value     Target value
     */
    public boolean setProperty(String parameter, int value) {
        // Only an existing key is overwritten; an unknown parameter is logged and false is
        // returned, so no new property is ever added.
        try {
            JSONObject object = properties.findObjectWithKey(parameter);
            if (object == null)
                throw new JSONException("No properties contain the parameter \"" + parameter + "\"");
            // The value is stored boxed as an Integer.
            object.put(parameter, value);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles a change in state of this item.
     */
    public abstract boolean applyState(int direction, boolean firstLetter, boolean firstTime);

    // Function is empty in BannerItem object
    public void onSelected(boolean interrupt) {
    }
}
