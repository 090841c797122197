package com.talleren.model;

/**
 * Reply of the get pickup/destination call.
 */
public class GetPickupDestinationResponseModel {
}
