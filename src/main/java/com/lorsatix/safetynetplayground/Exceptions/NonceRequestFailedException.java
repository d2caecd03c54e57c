/*
 * Checked exception with no state; throwing it conveys failure only through its type.
 */
package com.lorsatix.safetynetplayground.Exceptions;

public class
NonceRequestFailedException extends Exception
{
}
