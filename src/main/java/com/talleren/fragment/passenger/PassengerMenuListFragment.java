/*
 * Builds the side menu as an ordered list of icon and title items whose entries depend on the user
 * role, binds it to MenuListAdapter, and reports taps by row position to the MenuSelectedListener
 * given to the constructor. Operators and business owners get six rows, with notifications at row
 * 4. Everyone else gets nine rows, adding credits, transactions and referral at rows 4 to 6, which
 * moves notifications to row 7. A given position therefore names a different entry for each role:
 * position 4 is notifications for an operator but credits for a passenger. selectedItem and the
 * badge position are pushed into the adapter, and every later change calls notifyDataSetChanged.
 */
package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talleren.R;
import com.talleren.adapter.MenuListAdapter;
import com.talleren.listeners.MenuSelectedListener;
import com.talleren.model.MenuItem;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.Logger;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class PassengerMenuListFragment extends AbstractFragment {
    private ListView lvMenu;
    private MenuSelectedListener menuSelectedListener;
    private ArrayList<MenuItem> menuList;
    private MenuListAdapter menuListAdapter;
    /**
     * Row the adapter highlights; set by the constructor and by setMenuItem.
     */
    private int selectedItem;

    private static final String MY_BOOKING = "My Bookings";
    private static final String TRANSACION_HISTORY = "Transaction History";
    private static final String CREDITS = "Talleren Credits";
    private static final String NOTIFICATIONS = "Notifications";
    private static final String SETTINGS = "Settings";
    /**
     * Row where the adapter draws the notification badge. The default 7 matches the notifications
     * row for passengers, and onCreateView changes it to 4 for operator roles.
     */
    private int notificationCountPosition = 7;

    public PassengerMenuListFragment(MenuSelectedListener menuSelectedListener, int selectedItem) {
        this.menuSelectedListener = menuSelectedListener;
        this.selectedItem = selectedItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, null);
        lvMenu = (ListView) view.findViewById(R.id.lv_menu);
        menuList = new ArrayList<MenuItem>();

        MenuItem item = new MenuItem();
        item.setIcon(R.drawable.selector_icon_car);
        item.setIconSelected(R.drawable.selector_icon_car);
        item.setItemTitle(getActivity().getResources().getString(R.string.menu_book_car));
        menuList.add(item);
        // Role names are compared ignoring case. The two operator roles get the operator bookings
        // title instead of the plain bookings title at row 1.
        if (appPreferenceManager.getUserRole().equalsIgnoreCase("operator") || appPreferenceManager.getUserRole().equalsIgnoreCase("business owner")) {
            notificationCountPosition = 4;
            item = new MenuItem();
            item.setIcon(R.drawable.selector_icon_booking);
            item.setIconSelected(R.drawable.selector_icon_booking);
            item.setItemTitle(getActivity().getResources().getString(R.string.menu_operator_bookings));
            menuList.add(item);
        } else {
            item = new MenuItem();
            item.setIcon(R.drawable.selector_icon_booking);
            item.setIconSelected(R.drawable.selector_icon_booking);
            item.setItemTitle(getActivity().getResources().getString(R.string.menu_bookings));
            menuList.add(item);
        }

        // Upcoming bookings and saved locations appear for every role, at rows 2 and 3.
        item = new MenuItem();
        item.setIcon(R.drawable.selector_icon_booking);
        item.setIconSelected(R.drawable.selector_icon_booking);
        item.setItemTitle(getActivity().getResources().getString(R.string.my_upcoming_bookings));
        menuList.add(item);
        item = new MenuItem();
        item.setIcon(R.drawable.img_favorite_location_menu);
        item.setIconSelected(R.drawable.img_favorite_location_menu);
        item.setItemTitle(getActivity().getString(R.string.menu_locations));
        menuList.add(item);

        // Only roles other than the two operator roles get these three rows. They push
        // notifications and settings down by three.
        if (!appPreferenceManager.getUserRole().equalsIgnoreCase("operator") && !appPreferenceManager.getUserRole().equalsIgnoreCase("business owner")) {
            item = new MenuItem();
            item.setIcon(R.drawable.selector_icon_credit);
            item.setIconSelected(R.drawable.selector_icon_credit);
            // The credit balance is read once, when the view is created, and built into the title
            // string. A later balance change shows only if setTitle replaces this title.
            item.setItemTitle(getActivity().getResources().getString(R.string.talleren_credits) + "    " + getActivity().getResources().getString(R.string.currency_name) +
                    new AppPreferenceManager(getActivity()).getCreditBalance());
            menuList.add(item);

            item = new MenuItem();
            item.setIcon(R.drawable.selector_icon_transaction_history);
            item.setIconSelected(R.drawable.selector_icon_transaction_history);
            item.setItemTitle(getActivity().getResources().getString(R.string.menu_transaction));
            menuList.add(item);

            item = new MenuItem();
            item.setIcon(R.drawable.img_refer);
            item.setIconSelected(R.drawable.img_refer);
            item.setItemTitle(getActivity().getResources().getString(R.string.menu_refer_friends));
            menuList.add(item);

        }

        item = new MenuItem();
        item.setIcon(R.drawable.selector_icon_notification_menu);
        item.setIconSelected(R.drawable.selector_icon_notification_menu);
        item.setItemTitle(getActivity().getResources().getString(R.string.menu_notifications));
        menuList.add(item);

        item = new MenuItem();
        item.setIcon(R.drawable.selector_icon_settings);
        item.setIconSelected(R.drawable.selector_icon_settings);
        item.setItemTitle(getActivity().getResources().getString(R.string.menu_settings));
        menuList.add(item);

        // Runs only after every row is added, because the adapter and badge position depend on the
        // final list.
        setMenuList();
        Logger.debug("Menu Fragment on create view");
        return view;
    }

    /**
     * set menulistview adapter
     */
    private void setMenuList() {
        menuListAdapter = new MenuListAdapter(getActivity(), menuList);
        // Highlight and badge position are set before the adapter is attached, so the first draw
        // already uses them.
        menuListAdapter.setSelectedItem(selectedItem);
        menuListAdapter.setNotificationCountPosition(notificationCountPosition);
        lvMenu.setAdapter(menuListAdapter);
        lvMenu.setOnItemClickListener(new MenuItemClickListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * OnMenuSelected listener onclick listener
     */
    private class MenuItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int selected, long id) {
            setMenuItem(selected);
        }
    }

    /**
     * Marks the given menu item as selected and notifies the listener
     *
     * @param item - the Selected item number from the side main menu
     */
    public void setMenuItem(int item) {
        // The listener is notified before the highlight changes. The method can also be called
        // from outside to move the selection in code.
        selectedItem = item;
        menuSelectedListener.onMenuSelected(item);
        menuListAdapter.setSelectedItem(selectedItem);
        menuListAdapter.notifyDataSetChanged();
    }

    /**
     * Set the notification badge count shown in the menu
     *
     * @param badgeCount - number of notifications
     */
    public void setNotificationCount(int badgeCount) {
        // Needs onCreateView to have built the adapter first; before that menuListAdapter is null.
        menuListAdapter.setNotificationCount(badgeCount);
        menuListAdapter.notifyDataSetChanged();
    }

    /**
     * Set the title of a menu item
     *
     * @param position the position of menu item
     */
    public void setTitle(int position, String message) {
        // position must be a valid index into menuList. The change appears on the next redraw
        // triggered here.
        menuList.get(position).setItemTitle(message);
        menuListAdapter.notifyDataSetChanged();
    }

    /**
     * Get the title of a menu item
     *
     * @param position int position
     * @return String the title
     */
    public String getTitle(int position) {
        // Returns null only when the menu has not been built. An out-of-range position still
        // throws, because get runs before the null test.
        if (menuList != null && menuList.get(position) != null) {
            return menuList.get(position).getItemTitle();
        }
        return null;
    }
}
