// Stand-in for mpicbg's NotEnoughDataPointsException (not served by any reachable registry).
package mpicbg.models;

public class NotEnoughDataPointsException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotEnoughDataPointsException(String message) {
		super(message);
	}
}
