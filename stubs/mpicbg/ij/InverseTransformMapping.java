// Stand-in for mpicbg's InverseTransformMapping (not served by any reachable registry): each
// target pixel takes the source value at its inverse-transformed location; pixels that map
// outside the source stay as they are.
package mpicbg.ij;

import ij.process.ImageProcessor;
import mpicbg.models.InverseCoordinateTransform;

public class InverseTransformMapping<T extends InverseCoordinateTransform> implements Mapping<T> {

	private final T transform;

	public InverseTransformMapping(T transform) {
		this.transform = transform;
	}

	@Override
	public void map(ImageProcessor source, ImageProcessor target) {
		map(source, target, false);
	}

	@Override
	public void mapInterpolated(ImageProcessor source, ImageProcessor target) {
		map(source, target, true);
	}

	private void map(ImageProcessor source, ImageProcessor target, boolean interpolate) {
		for (int y = 0; y < target.getHeight(); y++) {
			for (int x = 0; x < target.getWidth(); x++) {
				double[] s = transform.applyInverse(new double[] { x, y });
				int sx = (int) Math.round(s[0]), sy = (int) Math.round(s[1]);
				if (sx < 0 || sy < 0 || sx >= source.getWidth() || sy >= source.getHeight())
					continue;
				if (interpolate)
					target.putPixelValue(x, y, source.getInterpolatedPixel(s[0], s[1]));
				else
					target.set(x, y, source.get(sx, sy));
			}
		}
	}
}
