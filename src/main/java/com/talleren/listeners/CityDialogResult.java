/*
 * Callback that receives a CityModel through its single setState method.
 */
package com.talleren.listeners;

import com.talleren.model.CityModel;

public interface CityDialogResult {
    void setState(CityModel city);
}
