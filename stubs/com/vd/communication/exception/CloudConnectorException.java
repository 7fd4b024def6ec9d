package com.vd.communication.exception;

/** Replacement for the maker's CloudConnectorException. */
public class CloudConnectorException extends Exception {

	public CloudConnectorException(String message) {
		super(message);
	}
}
