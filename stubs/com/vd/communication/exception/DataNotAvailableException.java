package com.vd.communication.exception;

/** Replacement for the maker's DataNotAvailableException. */
public class DataNotAvailableException extends CloudConnectorException {

	public DataNotAvailableException(String message) {
		super(message);
	}
}
