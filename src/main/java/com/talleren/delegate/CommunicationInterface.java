package com.talleren.delegate;

/**
 * Callback from a dialog to its host: the dialog hands back the action tag it was built with.
 */
public interface CommunicationInterface {

	void setCommunication(String actionType);
}
