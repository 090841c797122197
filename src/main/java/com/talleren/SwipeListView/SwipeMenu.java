package com.talleren.SwipeListView;

/**
 * The menu shown behind a swiped list row, which a SwipeMenuCreator fills. No list of the app
 * uses swipe menus, so it holds no items yet.
 */
public class SwipeMenu {
}
