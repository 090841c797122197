package com.talleren.models;

import java.util.ArrayList;

/**
 * One origin's row of a distance matrix.
 */
public class RowsModel {

	private ArrayList<ElementModel> elements;

	public ArrayList<ElementModel> getElements() {
		return elements;
	}
}
