/*
 * Checked exception without custom fields or constructors; callers must catch or declare it.
 */
package com.lorsatix.safetynetplayground.Exceptions;

public class
GAPIClientFailedException extends Exception
{
}
