/*
 * Checked XAM exception that passes a message, and optionally a cause, straight to XAMException.
 */
package com.vallaza.xam.vim.exception;

import org.snia.xam.XAMException;

public class InfaXAsyncException extends XAMException {

	private static final long serialVersionUID = 1L;

	public InfaXAsyncException(String msg)
	{
		super(msg);
	}
	
	public InfaXAsyncException(String msg, Throwable e)
	{
		super(msg, e);
	}

}
