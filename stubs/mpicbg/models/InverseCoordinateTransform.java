// Stand-in for mpicbg's InverseCoordinateTransform (not served by any reachable registry).
package mpicbg.models;

/**
 * Unlike mpicbg's, applyInverse declares no NoninvertibleModelException.
 */
public interface InverseCoordinateTransform {

	/** Maps a target location back to the source location. */
	double[] applyInverse(double[] location);
}
