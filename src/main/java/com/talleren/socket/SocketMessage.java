package com.talleren.socket;

/**
 * One text frame for the websocket.
 */
public class SocketMessage {

	private String message;

	public SocketMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the frame's text as it is sent
	 */
	@Override
	public String toString() {
		return message;
	}
}
