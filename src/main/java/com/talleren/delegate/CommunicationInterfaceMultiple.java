package com.talleren.delegate;

/**
 * Callback from a trip-cancel dialog to its host: the entered mileage, the pressed button and the
 * chosen reason's id and text.
 */
public interface CommunicationInterfaceMultiple {

	void setCommunication(String mileage, String actionType, String reasonId, String reason);
}
