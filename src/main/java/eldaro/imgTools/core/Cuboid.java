/*
 * A mutable holder for a box's corner and extent, with no checks on the values.
 */
package eldaro.imgTools.core;

/**
 * An axis-aligned box: corner x, y, z and its width, height and depth.
 */
public class Cuboid {

	/**
	 * A new Cuboid starts with every value 0, and the setters store any value as given, negative
	 * sizes included.
	 */
	private double x, y, z, width, height, depth;

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getDepth() {
		return depth;
	}

	public void setDepth(double depth) {
		this.depth = depth;
	}
}
