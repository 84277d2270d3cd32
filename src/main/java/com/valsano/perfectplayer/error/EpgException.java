/*
 * Checked exception for EPG errors, with or without a message.
 */
package com.valsano.perfectplayer.error;

@SuppressWarnings("serial")
public class EpgException extends Exception {
	public EpgException()
	{
		super();
	}
	
	public EpgException(String message)
	{
		super(message);
	}
}
