package com.talleren.models;

import java.util.ArrayList;

/**
 * Reply of the directions web service.
 */
public class ResponseModel {

	private ArrayList<Routes> routes;

	public ArrayList<Routes> getRoutes() {
		return routes;
	}
}
