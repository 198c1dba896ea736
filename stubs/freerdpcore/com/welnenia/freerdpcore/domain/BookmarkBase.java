/*
 * Stand-in for the RDP client library's bookmark base class: a connection entry with its id, label and
 * type (1 manual, 2 hostname, 3 placeholder), and the screen settings and performance flags a desktop is
 * opened with.
 */
package com.welnenia.freerdpcore.domain;

import cn.com.prirarix.oa.bean.Performance;
import cn.com.prirarix.oa.bean.Screen;

public class BookmarkBase {
	public static final int TYPE_MANUAL = 1;
	public static final int TYPE_HOSTNAME = 2;
	public static final int TYPE_PLACEHOLDER = 3;

	protected int type;
	private long id = -1;
	private String label;

	public static class ScreenSettings {
		private int resolution;
		private int width = 1024;
		private int height = 768;
		private int colors = 16;

		public ScreenSettings() {
		}

		public ScreenSettings(Screen screen) {
			resolution = screen.getResolution();
			width = screen.getWidth();
			height = screen.getHeight();
			colors = screen.getColors();
		}

		public int getResolution() {
			return resolution;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getColors() {
			return colors;
		}
	}

	public static class PerformanceFlags {
		private Performance performance;

		public PerformanceFlags(Performance performance) {
			this.performance = performance;
		}

		public Performance getPerformance() {
			return performance;
		}
	}

	public BookmarkBase get() {
		return this;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getType() {
		return type;
	}
}
