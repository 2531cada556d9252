package com.mirabex.tunekast3.activities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * YouTube channel screen: "nxt_scrn_url" carries the channel id, shown with the title.
 */
public class YoutubeChannelActivity extends ContentScreenActivity
{
	private static final Pattern	CHANNEL_URL	= Pattern.compile("youtube\\.com/(channel|user)/([^/?#&]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * The channel id or user name of a youtube.com/channel/&lt;id&gt; or youtube.com/user/&lt;name&gt;
	 * address; "" when the address has neither.
	 */
	public static String getChannelId(String url)
	{
		if (url != null)
		{
			Matcher matcher = CHANNEL_URL.matcher(url);
			if (matcher.find())
			{
				return matcher.group(2);
			}
		}
		return "";
	}
}
