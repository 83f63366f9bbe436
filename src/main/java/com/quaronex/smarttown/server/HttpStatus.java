/*
 * Integer constants for the HTTP status codes the server code compares against, using their
 * standard meanings.
 */
package com.quaronex.smarttown.server;

public class HttpStatus {

	public static final int SC_OK = 200;
	public static final int SC_NO_CONTENT = 204;
	public static final int SC_BAD_REQUEST = 400;
	public static final int SC_UNAUTHORIZED = 401;
	public static final int SC_FORBIDDEN = 403;
	public static final int SC_NOT_FOUND = 404;
	public static final int SC_INTERNAL_SERVER_ERROR = 500;

}
