package com.talleren.delegate;

/**
 * Callback from a dialog to its host with two values, usually the dialog's action tag or entered
 * text and the pressed button.
 */
public interface CommunicationInterfaceBoth {

	void setCommunication(String message, String actionType);
}
