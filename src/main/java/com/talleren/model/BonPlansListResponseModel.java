package com.talleren.model;

import java.util.ArrayList;

public class BonPlansListResponseModel {
	/**
	 * Null until set. The getter returns this same list instance, so changes made through it show
	 * here.
	 */
	private ArrayList<BonPlansResponseModel> bonPlansList;

	/**
	 * @return the bonPlansList
	 */
	public ArrayList<BonPlansResponseModel> getBonPlansList() {
		return bonPlansList;
	}

	/**
	 * @param bonPlansList the bonPlansList to set
	 */
	public void setBonPlansList(ArrayList<BonPlansResponseModel> bonPlansList) {
		this.bonPlansList = bonPlansList;
	}

	
}
