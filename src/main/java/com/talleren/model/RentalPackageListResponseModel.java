/*
 * Wraps a list of RentalPackageResponseModel entries as one response object.
 */
package com.talleren.model;

import java.util.ArrayList;

public class RentalPackageListResponseModel {
	
	/**
	 * Package-private, so same-package classes can assign it directly; it stays null until set,
	 * and the getter returns the stored list itself.
	 */
	ArrayList<RentalPackageResponseModel> rentalFareLists;

	/**
	 * @return the rentalFareLists
	 */
	public ArrayList<RentalPackageResponseModel> getRentalFareLists() {
		return rentalFareLists;
	}

	/**
	 * @param rentalFareLists the rentalFareLists to set
	 */
	public void setRentalFareLists(
			ArrayList<RentalPackageResponseModel> rentalFareLists) {
		this.rentalFareLists = rentalFareLists;
	}
}
