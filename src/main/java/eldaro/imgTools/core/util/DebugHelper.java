package eldaro.imgTools.core.util;

/**
 * Prints debug messages on standard output, each naming the class of its caller.
 */
public class DebugHelper {

	/**
	 * caller must not be null. Its runtime class is printed, so a subclass shows its own name.
	 */
	public static void print(Object caller, String text) {
		System.out.println(caller.getClass().getName() + ": " + text);
	}
}
