package mellevex.exception;

/**
 * The checked exception of the mellevex code.
 */
public class IMException extends Exception {
	private static final long serialVersionUID = 1L;

	public IMException(String message) {
		super(message);
	}

	public IMException(String message, Throwable cause) {
		super(message, cause);
	}
}
