/*
 * A checked exception type for application errors that adds no fields.
 */
package com.fenlenia.dgj.exception;

/**
 * 应用异常
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 1L;
}
