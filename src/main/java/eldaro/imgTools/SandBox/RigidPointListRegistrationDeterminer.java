/*
 * Fits a caller-supplied rigid 2D model to landmarks paired by list index, updating the supplied
 * model in place and returning it; after one successful fit, later calls return it without fitting
 * again.
 */
package eldaro.imgTools.SandBox;

import java.util.ArrayList;

import mpicbg.models.NotEnoughDataPointsException;
import mpicbg.models.Point;
import mpicbg.models.PointMatch;
import mpicbg.models.RigidModel2D;

import eldaro.imgTools.core.util.DebugHelper;

public class RigidPointListRegistrationDeterminer {

	private RigidModel2D model;
	private ArrayList<Point> sourcePoints;
	private ArrayList<Point> targetPoints;
	boolean validResult=false;
	
	public RigidPointListRegistrationDeterminer(ArrayList<Point> sourcePoints,ArrayList<Point> targetPoints,RigidModel2D model){
		
		this.model=model;
		this.sourcePoints=sourcePoints;
		this.targetPoints=targetPoints;
	}
	
	public RigidModel2D getTransformation() {
		if(!validResult){
		ArrayList<PointMatch> matches = new ArrayList<PointMatch>();
		// targetPoints must be at least as long as sourcePoints; extra target points are ignored.
		for (int i=0;i<sourcePoints.size();i++) {
			matches.add(new PointMatch(sourcePoints.get(i),targetPoints.get(i) ));
		}
		try{
		model.fit(matches);
		}catch(NotEnoughDataPointsException e){
			DebugHelper.print(this, "Not enough landmarks selected to find a transformation model.");
			// validResult stays false, so the next call tries the fit again.
			return null;
		}
		validResult=true;
		
		}
		return model;
	}
	
}
