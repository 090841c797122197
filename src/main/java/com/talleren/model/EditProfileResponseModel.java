package com.talleren.model;

/**
 * Reply of the edit profile call.
 */
public class EditProfileResponseModel {
}
