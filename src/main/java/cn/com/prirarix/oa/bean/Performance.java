package cn.com.prirarix.oa.bean;

/**
 * Seven display flags with plain accessors. Unset flags read false, the Java default for boolean
 * fields. The class in cn.com.prirarix.oa.modle has the same fields, so a change here does not carry
 * over to it.
 */
public class Performance {

	private boolean remotefx;
	private boolean wallpaper;
	private boolean theming;
	private boolean fullWindowDrag;
	private boolean menuAnimations;
	private boolean fontSmoothing;
	private boolean desktopComposition;

	public boolean isRemotefx() {
		return remotefx;
	}

	public void setRemotefx(boolean remotefx) {
		this.remotefx = remotefx;
	}

	public boolean isWallpaper() {
		return wallpaper;
	}

	public void setWallpaper(boolean wallpaper) {
		this.wallpaper = wallpaper;
	}

	public boolean isTheming() {
		return theming;
	}

	public void setTheming(boolean theming) {
		this.theming = theming;
	}

	public boolean isFullWindowDrag() {
		return fullWindowDrag;
	}

	public void setFullWindowDrag(boolean fullWindowDrag) {
		this.fullWindowDrag = fullWindowDrag;
	}

	public boolean isMenuAnimations() {
		return menuAnimations;
	}

	public void setMenuAnimations(boolean menuAnimations) {
		this.menuAnimations = menuAnimations;
	}

	public boolean isFontSmoothing() {
		return fontSmoothing;
	}

	public void setFontSmoothing(boolean fontSmoothing) {
		this.fontSmoothing = fontSmoothing;
	}

	public boolean isDesktopComposition() {
		return desktopComposition;
	}

	public void setDesktopComposition(boolean desktopComposition) {
		this.desktopComposition = desktopComposition;
	}

}
