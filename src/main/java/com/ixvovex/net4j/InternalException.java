/*
 * Unchecked, so callers need not catch it; the tests expect it when a stopped reactor refuses a
 * registration and when a URI with no host is resolved.
 */
package com.ixvovex.net4j;

/**
 * Unchecked exception for failures inside the library: resolving and connecting addresses, and
 * registering subscribers on the reactor.
 */
public class InternalException extends RuntimeException
{
	public InternalException( String message)
	{
		super( message);
	}

	public InternalException( String message, Throwable cause)
	{
		super( message, cause);
	}
}
