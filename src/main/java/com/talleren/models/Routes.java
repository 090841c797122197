package com.talleren.models;

import java.util.ArrayList;

/**
 * One route of a directions reply.
 */
public class Routes {

	private ArrayList<Legs> legs;

	public ArrayList<Legs> getLegs() {
		return legs;
	}
}
