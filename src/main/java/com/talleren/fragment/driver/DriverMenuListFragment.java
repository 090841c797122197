/*
 * Builds the driver's side menu as five icon-and-title entries in a ListView backed by
 * MenuListAdapter, and reports taps to the MenuSelectedListener passed to the constructor.
 * onCreateView must run before setMenuItem, setNotificationCount or setTitle, because those
 * methods use the adapter and list that it creates. The selection and the notification badge count
 * are pushed into the adapter, and the list is then redrawn with notifyDataSetChanged.
 */
package com.talleren.fragment.driver;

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
import com.talleren.utils.Logger;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class DriverMenuListFragment extends AbstractFragment {
	private ArrayList<MenuItem> menuList;
	private MenuSelectedListener menuSelectedListener;
	/**
	 * Index into menuList of the highlighted entry, set by the constructor and by every
	 * setMenuItem call.
	 */
	private int selectedItem;
	private MenuListAdapter menuListAdapter;
	/**
	 * Index 3 is the Notifications entry because the items are added as current job (0), job
	 * history (1), upcoming jobs (2), notifications (3) and settings (4). Reordering the adds
	 * means changing this value too.
	 */
	private int notificationCountPosition = 3;
	private ListView lvMenu;
	private static final String CURRENT_JOB = "Current Job";
	private static final String MY_JOB_HISTORY = "My Job History";
	private static final String NOTIFICATION = "Notifications";
	private static final String SETTINGS = "Settings";

	public DriverMenuListFragment(MenuSelectedListener menuSelectedListener, int selectedItem) {
		this.menuSelectedListener = menuSelectedListener;
		this.selectedItem = selectedItem;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, null);
		lvMenu = (ListView) view.findViewById(R.id.lv_menu);
		menuList = new ArrayList<MenuItem>();

		// The order of the adds below fixes each entry's position, which is the number passed to
		// onMenuSelected and to setTitle.
		MenuItem item1 = new MenuItem();
		item1.setIcon(R.drawable.selector_icon_car);
		item1.setIconSelected(R.drawable.selector_icon_car);
		item1.setItemTitle(getActivity().getResources().getString(R.string.menu_current_job));
		menuList.add(item1);
		
		MenuItem item2 = new MenuItem();
		item2.setIcon(R.drawable.icon_my_job_history);
		item2.setIconSelected(R.drawable.icon_my_job_history);
		item2.setItemTitle(getActivity().getResources().getString(R.string.menu_job_history));
		menuList.add(item2);
		
		MenuItem item4 = new MenuItem();
		item4.setIcon(R.drawable.upcoming_job_icon);
		item4.setIconSelected(R.drawable.upcoming_job_icon);
		item4.setItemTitle(getActivity().getString(R.string.upcoming_jobs));
		menuList.add(item4);
		
		MenuItem item5 = new MenuItem();
		item5.setIcon(R.drawable.selector_icon_notification_menu);
		item5.setIconSelected(R.drawable.selector_icon_notification_menu);
		item5.setItemTitle(getActivity().getResources().getString(R.string.menu_notifications));
		menuList.add(item5);
		
		MenuItem item6 = new MenuItem();
		item6.setIcon(R.drawable.selector_icon_settings);
		item6.setIconSelected(R.drawable.selector_icon_settings);
		item6.setItemTitle(getActivity().getResources().getString(R.string.menu_settings));
		menuList.add(item6);

		// Runs only after menuList is filled, since the adapter is built from it.
		setMenuList();
		
		Logger.debug("Menu Fragment on create view");
		return view;
	}

	/**
	 * Builds a new adapter over menuList with the badge position and current selection, then
	 * attaches the click listener so that every tap goes through setMenuItem.
	 */
	private void setMenuList() {
		menuListAdapter = new MenuListAdapter(getActivity(), menuList);
		menuListAdapter.setNotificationCountPosition(notificationCountPosition);
		menuListAdapter.setSelectedItem(selectedItem);
		lvMenu.setAdapter(menuListAdapter);
		lvMenu.setOnItemClickListener(new MenuItemClickListener());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private class MenuItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setMenuItem(position);
		}

	}

	/**
	 * Notifies the listener first, then moves the highlight. The argument is the list index, so a
	 * tap on Settings passes 4.
	 */
	public void setMenuItem(int menuItem) {
		selectedItem = menuItem;
		menuSelectedListener.onMenuSelected(menuItem);
		menuListAdapter.setSelectedItem(selectedItem);
		menuListAdapter.notifyDataSetChanged();
	}

	/**
	 * Redraws the whole list so the entry at notificationCountPosition picks up the new count.
	 */
	public void setNotificationCount(int notificationCount) {
		menuListAdapter.setNotificationCount(notificationCount);
		menuListAdapter.notifyDataSetChanged();
	}

	/**
	 * setting title of menu item at perticular position
	 * 
	 * @param position
	 * @param title
	 */
	public void setTitle(int position, String title) {
		// Edits the shared MenuItem in place. The position must be 0 to 4, or get throws
		// IndexOutOfBoundsException.
		menuList.get(position).setItemTitle(title);
		menuListAdapter.notifyDataSetChanged();

	}

}
