/*
 * Fetches JSON models from the station's server, and uploads text as multipart form data, each
 * call on a new daemon thread. The public getters hand off to request, which reads through read
 * and send and then posts onReady, onTimeout or onError to the caller's HandlerWrapper. The
 * station-profile load also runs initMaster before posting. initMaster stores the navigation, page
 * master and current master through StorageDAO, and puts banner settings in the default
 * SharedPreferences; request then records the profile URL with StationLoaderHelper. Two static
 * helpers edit a URL query parameter and offer an e-mail with attachments.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.WeatherAudio;
import com.mirabex.tunekast3.parsers.ModelParser;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests to the station's content server. Each runs on its own thread; its answer reaches the
 * caller through the given HandlerWrapper.
 */
@Singleton
public class MirabexHttpUtils {

	/**
	 * Supplies serverUrl and stationId for the profile URL, and httpTimeout for every connection.
	 */
	@Inject
	private Config config;
	/**
	 * Receives the navigation, page master and current master during initMaster, one entry per
	 * model class.
	 */
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private Application application;

	/**
	 * Loads the configured station's profile (Config "serverUrl" and "stationId"), then its
	 * navigation, page master and current master, and stores those with the page's banner
	 * settings and the profile's URL (the profile refresh loads it from there) before the profile
	 * is handed over.
	 */
	public void getStationProfile(HandlerWrapper handler, DataCallback<StationProfile> callback) {
		// With serverUrl "S" and stationId "7" this gives "S/stations/7/profile.json".
		String url = config.getProperty("serverUrl") + "/stations/" + config.getProperty("stationId") + "/profile.json";
		// true makes request run initMaster and store this URL before onReady is posted.
		request(url, StationProfile.class, handler, callback, true);
	}

	/**
	 * Loads only the profile at the URL.
	 */
	public void getStationProfileNoInitMaster(String url, HandlerWrapper handler, DataCallback<StationProfile> callback) {
		// false skips initMaster, so the stored masters and the last profile URL stay as they
		// were.
		request(url, StationProfile.class, handler, callback, false);
	}

	public void getSongInfo(String url, HandlerWrapper handler, DataCallback<SongInfo> callback) {
		request(url, SongInfo.class, handler, callback, false);
	}

	public void getPrerollAudio(String url, HandlerWrapper handler, DataCallback<PrerollAudio> callback) {
		request(url, PrerollAudio.class, handler, callback, false);
	}

	public void getWratherAudio(String url, HandlerWrapper handler, DataCallback<WeatherAudio> callback) {
		request(url, WeatherAudio.class, handler, callback, false);
	}

	public void getAdSync(String url, HandlerWrapper handler, DataCallback<AdSyncData> callback) {
		request(url, AdSyncData.class, handler, callback, false);
	}

	public void getPodcast(String url, HandlerWrapper handler, DataCallback<Podcast> callback) {
		request(url, Podcast.class, handler, callback, false);
	}

	/**
	 * Posts the params and the content (as a text file in fieldName) as multipart/form-data. The
	 * server's result goes to onResult; no answer or a bad one runs onFail.
	 */
	public void uploadString(final String url, final List<Pair<String, String>> params, final String content, final String fieldName,
			final HandlerWrapper handler, final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> onResult, final Runnable onFail) {
		background(new Runnable() {
			@Override
			public void run() {
				try {
					// The same string goes into the Content-Type header so the server can split
					// the parts; at clock value 123 it is "boundary123".
					String boundary = "boundary" + System.currentTimeMillis();
					StringBuilder body = new StringBuilder();
					// Each param becomes one part with a name-only Content-Disposition; a null
					// list throws here and ends in onFail.
					for (Pair<String, String> param : params) {
						body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(param.first)
								.append("\"\r\n\r\n").append(param.second).append("\r\n");
					}
					// The content part comes last, named fieldName with file name fieldName.txt,
					// and the boundary followed by "--" closes the body.
					body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fieldName)
							.append("\"; filename=\"").append(fieldName).append(".txt\"\r\nContent-Type: text/plain\r\n\r\n")
							.append(content).append("\r\n--").append(boundary).append("--\r\n");
					UploadAudioResultParser.UploadAudioResult result = new UploadAudioResultParser()
							.parse(send(url, "multipart/form-data; boundary=" + boundary, body.toString().getBytes("UTF-8")));
					// A null parse result counts as failure and falls through to onFail; onResult
					// carries its value as a parameter set just before posting.
					if (result != null) {
						onResult.setParam(result);
						handler.post(onResult);
						return;
					}
				} catch (Exception e) {
					LogFactory.get().e(MirabexHttpUtils.class, "Upload to " + url + " failed", e);
				}
				// Reached after a null result or any exception.
				handler.post(onFail);
			}
		});
	}

	/**
	 * Sets the query parameter's value, adding the parameter when the URL has none.
	 */
	public static String replaceParameter(String url, String name, String value) {
		if (url == null) {
			return null;
		}
		// A null value still writes the parameter, with an empty value.
		String encoded = MirabexAppUtils.encodeParameter(value == null ? "" : value);
		// Matches "?name=" or "&name=" plus the value up to the next '&' or '#'; quoting keeps
		// regex characters in the name literal, and only the first match is replaced.
		Matcher matcher = Pattern.compile("([?&]" + Pattern.quote(name) + "=)[^&#]*").matcher(url);
		if (matcher.find()) {
			// Group 1 ends after '=', so "a?x=1&y=2" with name x and encoded value E becomes
			// "a?x=E&y=2".
			return url.substring(0, matcher.end(1)) + encoded + url.substring(matcher.end());
		}
		// The fragment is cut off so the new parameter lands before '#': "a#f" becomes "a?x=E#f".
		int hash = url.indexOf('#');
		String head = hash < 0 ? url : url.substring(0, hash);
		// No query gives "?", a trailing '?' or '&' needs nothing, otherwise "&": "a?y=2" becomes
		// "a?y=2&x=E".
		String separator = head.indexOf('?') < 0 ? "?" : head.endsWith("?") || head.endsWith("&") ? "" : "&";
		return head + separator + name + "=" + encoded + (hash < 0 ? "" : url.substring(hash));
	}

	/**
	 * Offers an e-mail with the files attached; false when no app takes it.
	 */
	public static boolean sendEmailWithFiles(Context context, String[] to, String subject, String text, List<File> files) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// Null files give an empty attachment list.
		if (files != null) {
			for (File file : files) {
				uris.add(Uri.fromFile(file));
			}
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Returning early here keeps startActivity from throwing ActivityNotFoundException when no
		// app takes the intent.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		Intent chooser = Intent.createChooser(intent, subject);
		// A non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
		return true;
	}

	private <T> void request(final String url, final Class<T> cls, final HandlerWrapper handler, final DataCallback<T> callback,
			final boolean initMaster) {
		background(new Runnable() {
			@Override
			public void run() {
				try {
					final T data = read(url, cls);
					if (initMaster) {
						// The cast holds because only getStationProfile passes true, and with
						// StationProfile.class; a failure in initMaster reaches onError and leaves
						// the URL unstored.
						initMaster((StationProfile) data);
						// Stored only after initMaster returns, so a stored URL follows a
						// completed master load.
						StationLoaderHelper.setLastStationProfileUrl(application, url);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReady(data);
						}
					});
				} catch (final SocketTimeoutException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onTimeout(e);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(e);
						}
					});
				}
			}
		});
	}

	/**
	 * Each model is stored right after it is read, so a failure midway keeps the ones stored
	 * before it; the page master is read first because the banner settings below need it.
	 */
	private void initMaster(StationProfile profile) throws Exception {
		PageMaster pageMaster = read(profile.getPageMasterUrl(), PageMaster.class);
		storageDAO.backupData(NavigationControl.class, read(profile.getNavigationUrl(), NavigationControl.class));
		storageDAO.backupData(PageMaster.class, pageMaster);
		storageDAO.backupData(CurrentMaster.class, read(profile.getCurrentMasterUrl(), CurrentMaster.class));

		// The page's banner settings, for the screens that have no page master.
		AdRequestProperties banner = new AdRequestProperties();
		banner.setWidthFromString(pageMaster.getAdWidth());
		banner.setHeightFromString(pageMaster.getAdHeight());
		banner.setPollTime(pageMaster.getAdPoll());
		banner.setAdParameters(pageMaster.getAdParamaters());
		banner.setSiteId(pageMaster.getAdSiteId());
		banner.setPartnerId(pageMaster.getAdPartnerId());
		// This goes to the default SharedPreferences, not to StorageDAO's own file.
		JSONSharedPreferencesStorage.put("SHARED_PAGE_MASTER_AD_PROPERTIES", banner, PreferenceManager.getDefaultSharedPreferences(application));
	}

	private <T> T read(String url, Class<T> cls) throws Exception {
		// A null content type and body make send issue a GET; the answer must be a JSON object,
		// otherwise JSONObject throws and request posts onError.
		return ModelParser.read(new JSONObject(send(url, null, null)), cls);
	}

	/**
	 * GET, or POST when a body is given. Answers other than 2xx throw. Config "httpTimeout" (ms)
	 * bounds connecting and each read.
	 */
	private String send(String url, String contentType, byte[] body) throws IOException {
		// A missing or non-numeric value throws NumberFormatException; 0 lets connect and read
		// wait without limit.
		int timeout = Integer.parseInt(config.getProperty("httpTimeout"));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", contentType);
				// The body length is fixed before the output stream opens, so the request is sent
				// with a Content-Length header.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = connection.getResponseCode();
			// code / 100 keeps only 200 to 299; 204 passes, 404 throws.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return bytes.toString("UTF-8");
		} finally {
			// Runs on every path, including the throw above.
			connection.disconnect();
		}
	}

	/**
	 * One new thread per call, with no pool or limit; as a daemon it does not hold up JVM exit.
	 */
	private static void background(Runnable task) {
		Thread thread = new Thread(task, "MirabexHttpUtils");
		thread.setDaemon(true);
		thread.start();
	}
}
