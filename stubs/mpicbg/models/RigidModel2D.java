// Stand-in for mpicbg's RigidModel2D (not served by any reachable registry): a rotation and a
// translation in 2D, fitted by least squares to point matches.
package mpicbg.models;

import java.util.Collection;

public class RigidModel2D implements InverseCoordinateTransform {

	private double cos = 1, sin = 0, tx = 0, ty = 0;

	/** Finds the rotation and translation that carry the p1 points onto the p2 points. */
	public void fit(Collection<PointMatch> matches) throws NotEnoughDataPointsException {
		if (matches.size() < 2)
			throw new NotEnoughDataPointsException(matches.size() + " matches are not enough to fit a rigid model, 2 are needed.");
		double pcx = 0, pcy = 0, qcx = 0, qcy = 0;
		for (PointMatch m : matches) {
			pcx += m.p1.location[0];
			pcy += m.p1.location[1];
			qcx += m.p2.location[0];
			qcy += m.p2.location[1];
		}
		int n = matches.size();
		pcx /= n; pcy /= n; qcx /= n; qcy /= n;
		double sumCos = 0, sumSin = 0;
		for (PointMatch m : matches) {
			double px = m.p1.location[0] - pcx, py = m.p1.location[1] - pcy;
			double qx = m.p2.location[0] - qcx, qy = m.p2.location[1] - qcy;
			sumCos += px * qx + py * qy;
			sumSin += px * qy - py * qx;
		}
		double angle = Math.atan2(sumSin, sumCos);
		cos = Math.cos(angle);
		sin = Math.sin(angle);
		tx = qcx - (cos * pcx - sin * pcy);
		ty = qcy - (sin * pcx + cos * pcy);
	}

	@Override
	public double[] applyInverse(double[] location) {
		double x = location[0] - tx, y = location[1] - ty;
		return new double[] { cos * x + sin * y, -sin * x + cos * y };
	}
}
