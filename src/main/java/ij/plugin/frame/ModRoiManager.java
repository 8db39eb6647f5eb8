package ij.plugin.frame;

// modified class of the ijroimanager which returns the singleton instance of this class!
public class ModRoiManager extends RoiManager
{

	private static ModRoiManager instance = null;

	private static final long serialVersionUID = 8262679514562244550L;

	@Override
	public void open(String path){
		super.open(path);
	}
	
	
	/**
	 * Lazily creates the single shared instance under a class lock, so concurrent first calls get
	 * the same object.
	 */
	public static ModRoiManager getInstance(){
		synchronized(ModRoiManager.class){
			if(instance==null)
				instance = new ModRoiManager();
		}
		
		return instance;
	}
	
	@Override
	public void close(){
		super.close();
		// Clears the shared instance only if this is it, so the next getInstance call builds a
		// fresh manager.
		if(instance==this){
			instance = null;
		}
		
	}

}
