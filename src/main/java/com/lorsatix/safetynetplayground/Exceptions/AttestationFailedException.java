/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.lorsatix.safetynetplayground.Exceptions;

public class
AttestationFailedException extends Exception
{
}
