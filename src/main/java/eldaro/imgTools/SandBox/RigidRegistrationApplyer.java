/*
 * Produces a same-size copy of an image warped by a rigid model, sampling each target pixel from
 * the source through the model's inverse; the result is built on the first call and returned
 * unchanged afterwards.
 */
package eldaro.imgTools.SandBox;

import ij.process.ImageProcessor;

import mpicbg.ij.InverseTransformMapping;
import mpicbg.ij.Mapping;
import mpicbg.models.InverseCoordinateTransform;
import mpicbg.models.RigidModel2D;

public class RigidRegistrationApplyer {
	
	private ImageProcessor ip;
	private RigidModel2D model;
	private boolean interpolate;
	
	ImageProcessor ipTarget=null;
	
	public RigidRegistrationApplyer(ImageProcessor ip,RigidModel2D model,boolean interpolate) {
		this.ip=ip;
		this.model=model;
		this.interpolate=interpolate;
	}

	public ImageProcessor getTransformedImage() {
		if (ipTarget==null) {
			ImageProcessor ipSource = ip;
			ipTarget = ipSource.createProcessor( ip.getWidth(),ip.getHeight());
			final Mapping< InverseCoordinateTransform > mapping = new InverseTransformMapping( model );

			if ( interpolate )
			{
				// Sets bilinear interpolation on the caller's processor itself, since ipSource is
				// the same reference as ip.
				ipSource.setInterpolationMethod( ImageProcessor.BILINEAR );
				mapping.mapInterpolated( ipSource, ipTarget );
			}
			else
			{
				mapping.map( ipSource, ipTarget );
			}
		}
		return ipTarget;
	}

}
