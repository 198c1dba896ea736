/*
 * Plain bean holding a bookmark's screen settings as four ints. Each stays zero until its setter
 * runs, and nothing checks ranges or ties width and height to the resolution value.
 */
package cn.com.prirarix.oa.bean;

/**
 * Screen settings of a cloud desktop bookmark: resolution kind, size and colour depth.
 */
public class Screen {
	private int resolution;
	private int width;
	private int height;
	private int colors;

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getColors() {
		return colors;
	}

	public void setColors(int colors) {
		this.colors = colors;
	}
}
