// Stand-in for mpicbg's Mapping (not served by any reachable registry).
package mpicbg.ij;

import ij.process.ImageProcessor;

public interface Mapping<T> {

	void map(ImageProcessor source, ImageProcessor target);

	void mapInterpolated(ImageProcessor source, ImageProcessor target);
}
