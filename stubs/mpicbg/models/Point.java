// Stand-in for mpicbg's Point (not served by any reachable registry): a location in space.
package mpicbg.models;

public class Point {

	/**
	 * One location only; mpicbg's Point keeps local and world ones.
	 */
	final double[] location;

	public Point(double[] location) {
		this.location = location;
	}
}
