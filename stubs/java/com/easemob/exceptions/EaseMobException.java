package com.easemob.exceptions;

/** Stand-in for the EaseMob chat SDK's checked exception; not the real SDK. */
public class EaseMobException extends Exception {
	private static final long serialVersionUID = 1L;

	public EaseMobException(String message) {
		super(message);
	}
}
