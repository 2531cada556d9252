package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.parsers.ModelParser;

/**
 * Stored images of a player button: pressed and enabled state, each a local file.
 */
public class ButtonDrawableData {

	private Image pressed;
	private Image enabled;

	public Image getPressed() {
		return pressed;
	}

	public Image getEnabled() {
		return enabled;
	}

	public static class Image {

		private String filePath;

		public String getFilePath() {
			return filePath;
		}
	}

	public static class Parser {

		/**
		 * Null when the data is empty or invalid.
		 */
		public ButtonDrawableData parse(String data) {
			return ModelParser.parse(data, ButtonDrawableData.class);
		}
	}
}
