/*
 * Callback that is given the integer index of a selected menu entry.
 */
package com.talleren.listeners;

public interface MenuSelectedListener {
    void onMenuSelected(int menuIndex);
}
