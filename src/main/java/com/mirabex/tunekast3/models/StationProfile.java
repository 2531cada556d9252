/*
 * Holds the station's settings as read from the content server's JSON. There are no setters, so
 * callers can only read the fields. ModelParser fills them by reflection, using each field's name
 * as its JSON key. Renaming a field, even one spelled like adInerstitialDelay, therefore makes
 * that setting keep its default (null, 0 or false) without any error.
 */
package com.mirabex.tunekast3.models;

/**
 * The station's settings as the content server sends them (see parsers.ModelParser).
 * Delays are in seconds, the audio message duration too.
 */
public class StationProfile {

	/**
	 * A String field stays null when its key is absent or JSON null. A JSON number or boolean
	 * under a String key becomes its text, so 5 gives "5".
	 */
	private String callSign;
	private String multistationCallSign;
	private String groupName;
	private String displayStationName;
	private String streamUrlSrc;
	private String alarmUrl;
	private String alarmIntro;
	private String prerollAudioUrl;
	private String weatherUrl;
	private String weatherAudioUrl;
	private String trafficUrl;
	private String webSiteUrl;
	private String logoUrl;
	private String logoMd5;
	private String noCoverUrl;
	private String appSharingUrl;
	private String appLogUrl;
	private String audioMessageUrl;
	/**
	 * int and long fields accept a JSON number or a numeric string, and any fraction is dropped:
	 * "30" gives 30 and 12.9 gives 12. A non-numeric string makes the whole parse fail, so the
	 * profile comes back null.
	 */
	private int audioMessageDuration;
	private int rssHeadlines;
	private String adPrerollVideoParameters;
	private String adPrerollVideoPartnerId;
	private String adPrerollVideoSiteId;
	private long adInerstitialDelay;
	/**
	 * Boolean fields take a JSON boolean, or the number or text 1, or "true" in any case. Every
	 * other value, such as 0 or "yes", reads as false.
	 */
	private boolean adInerstitialSkip;
	private boolean adInerstitialBackgroundSkip;
	private long adPrerollVideoRestartInBackground;
	private boolean prerollVideoPrerollAudioEnabled;
	private String adInterstitialParameters;
	private String adInterstitialPartnerId;
	private String adInterstitialSiteId;
	private long adInterstitialPool;
	/**
	 * A missing key leaves 0, the off mode.
	 */
	private int adSyncEnabled;
	private String adSyncUrl;
	private long adSyncPool;
	private String navigationUrl;
	private String pageMasterUrl;
	private String currentMasterUrl;

	public String getCallSign() {
		return callSign;
	}

	public String getMultistationCallSign() {
		return multistationCallSign;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public String getStreamUrlSrc() {
		return streamUrlSrc;
	}

	public String getAlarmUrl() {
		return alarmUrl;
	}

	public String getAlarmIntro() {
		return alarmIntro;
	}

	public String getPrerollAudioUrl() {
		return prerollAudioUrl;
	}

	public String getWeatherUrl() {
		return weatherUrl;
	}

	public String getWeatherAudioUrl() {
		return weatherAudioUrl;
	}

	public String getTrafficUrl() {
		return trafficUrl;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getLogoMd5() {
		return logoMd5;
	}

	public String getNoCoverUrl() {
		return noCoverUrl;
	}

	public String getAppSharingUrl() {
		return appSharingUrl;
	}

	public String getAppLogUrl() {
		return appLogUrl;
	}

	public String getAudioMessageUrl() {
		return audioMessageUrl;
	}

	public int getAudioMessageDuration() {
		return audioMessageDuration;
	}

	public int getRssHeadlines() {
		return rssHeadlines;
	}

	public String getAdPrerollVideoParameters() {
		return adPrerollVideoParameters;
	}

	public String getAdPrerollVideoPartnerId() {
		return adPrerollVideoPartnerId;
	}

	public String getAdPrerollVideoSiteId() {
		return adPrerollVideoSiteId;
	}

	public long getAdInerstitialDelay() {
		return adInerstitialDelay;
	}

	public boolean getAdInerstitialSkip() {
		return adInerstitialSkip;
	}

	public boolean getAdInerstitialBackgroundSkip() {
		return adInerstitialBackgroundSkip;
	}

	public long getAdPrerollVideoRestartInBackground() {
		return adPrerollVideoRestartInBackground;
	}

	public boolean isPrerollVideoPrerollAudioEnabled() {
		return prerollVideoPrerollAudioEnabled;
	}

	public String getAdInterstitialParameters() {
		return adInterstitialParameters;
	}

	public String getAdInterstitialPartnerId() {
		return adInterstitialPartnerId;
	}

	public String getAdInterstitialSiteId() {
		return adInterstitialSiteId;
	}

	/**
	 * Seconds between image interstitials (0: only the first one).
	 */
	public long getAdInterstitialPool() {
		return adInterstitialPool;
	}

	/**
	 * 0 off, 1 ad-sync id from stream metadata "ak=<id>", 2 polled from getAdSyncUrl().
	 */
	public int getAdSyncEnabled() {
		return adSyncEnabled;
	}

	public String getAdSyncUrl() {
		return adSyncUrl;
	}

	/**
	 * Seconds between ad-sync polls.
	 */
	public long getAdSyncPool() {
		return adSyncPool;
	}

	public String getNavigationUrl() {
		return navigationUrl;
	}

	public String getPageMasterUrl() {
		return pageMasterUrl;
	}

	public String getCurrentMasterUrl() {
		return currentMasterUrl;
	}
}
