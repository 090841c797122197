/*
 * Two string constants whose values spell their own names.
 */
package com.talleren.utils;

public interface BundleConstants {

    String RELEASE_ID = "RELEASE_ID";
    String MACHINE_ID = "MACHINE_ID";
}
