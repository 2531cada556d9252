package com.mirabex.tunekast3.parsers;

/**
 * Reads the server's answer to an upload: {"resultCode":0,"resultDescription":"..."}.
 */
public class UploadAudioResultParser {

	/**
	 * Null when the answer is empty or bad.
	 */
	public UploadAudioResult parse(String json) {
		return ModelParser.parse(json, UploadAudioResult.class);
	}

	public static class UploadAudioResult {

		private int resultCode;
		private String resultDescription;

		public int getResultCode() {
			return resultCode;
		}

		public String getResultDescription() {
			return resultDescription;
		}
	}
}
