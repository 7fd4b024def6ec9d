package com.vd.communication.exception;

/** Replacement for the maker's TargetNotCachedException. */
public class TargetNotCachedException extends CloudConnectorException {

	public TargetNotCachedException(String message) {
		super(message);
	}
}
