/*
 * Lets callers hand an implementer an error message string to show.
 */
package com.pelbefen.interfaces;

public interface IError {
	void showErrorMessage(String errorMessage);
}
