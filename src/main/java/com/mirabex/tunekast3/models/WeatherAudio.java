package com.mirabex.tunekast3.models;

/**
 * The weather service's answer: a forecast audio URL, or an error text.
 */
public class WeatherAudio {

	private String error;
	private String forecastAudio;
	private transient PrerollAudio prerollAudio;

	public boolean hasError() {
		return error != null && error.length() > 0;
	}

	public String getError() {
		return error;
	}

	public String getForecastAudio() {
		return forecastAudio;
	}

	public PrerollAudio getPrerollAudio() {
		return prerollAudio;
	}

	public void setPrerollAudio(PrerollAudio prerollAudio) {
		this.prerollAudio = prerollAudio;
	}
}
