// Stand-in for the Dropbox SDK v1 (served by no registry, its server unreachable); keeps files in the folder named by -Ddropbox.folder.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public static final int _304_NOT_MODIFIED = 304;
	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;
	public static final int _406_NOT_ACCEPTABLE = 406;
	public static final int _415_UNSUPPORTED_MEDIA = 415;

	public static class Error {
		public String error;
		public String userError;
	}

	public int error;
	public Error body = new Error();

	public DropboxServerException(int error, String errorText) {
		super(error + " " + errorText);
		this.error = error;
		body.error = errorText;
	}
}
