// Stand-in for mpicbg's PointMatch (not served by any reachable registry): a source point p1 and
// the target point p2 it should be carried to.
package mpicbg.models;

public class PointMatch {

	final Point p1, p2;

	public PointMatch(Point p1, Point p2) {
		this.p1 = p1;
		this.p2 = p2;
	}
}
