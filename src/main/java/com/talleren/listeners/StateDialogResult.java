/*
 * Callback that receives a StateModel through its single setState method.
 */
package com.talleren.listeners;

import com.talleren.model.StateModel;

public interface StateDialogResult {
    void setState(StateModel state);
}
