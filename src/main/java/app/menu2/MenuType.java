package app.menu2;

/**
 * Represents various types of menus
 */
public enum MenuType {

    /**
     * Represents a basic menu item.
     */
    ITEM,
	
    /**
     * Hierarchical menu.
     */
    MENU,

    /**
     * Hierarchical menu that doesn't display the arrow.
     */
    MENU_NO_ARROW,

    /**
     * Represents a menu that contains external items.
     */
    EXTERNAL_MENU,

    /**
     * Input entry.
     */
    INPUT,

    /**
     * Password entry.
     */
    PASSWORD,

    /**
     * Represents a label menu item.
     */
    LABEL,

    /**
     * Represents a menu item with a checkbox.
     */
    CHECKBOX,

    /**
     * Represents a menu item used for actions.
     */
    ACTION_ITEM,

    /**
     * Represents a special menu item that lists choices from a given preference.
     */
    PREFERENCE_MENU,

    /**
     * Represents an empty space.
     */
    PADDING,
    
    /**
     * The constants from here on have no description in this file.
     */
    BATTERY,

    CENTERED_ITEM,

    NETWORK,
    
    ICON_ITEM,

    ISBN_INPUT;
}
