/*
 * Recognises YouTube watch, embed, v and short links and rewrites them into thumbnail image urls.
 */
package com.ralvolin.rtt.contentproviders;

import com.ralvolin.rtt.model.IUrlContentProvider;

import java.util.regex.Pattern;

public class YoutubeContentProvider implements IUrlContentProvider {
	/**
	 * Group 3 captures the 11-character video id, e.g. in youtu.be/ABCDEFGHIJK it is ABCDEFGHIJK,
	 * which parse puts into the thumbnail url.
	 */
	Pattern pattern = Pattern.compile(
	        "(https|http)?(:\\/\\/)?(?:www\\.)?(?:youtu\\.be/|youtube\\.com(?:/embed/|/v/|/watch\\?v=|/watch\\?.+&v=))([\\w-]{11})(?:.+)?$",
	        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	
	public YoutubeContentProvider() {
	}
	
	@Override
	public boolean isValid(String url) {
		// matches needs the whole string to fit the pattern, not just a part of it.
		return pattern.matcher(url).matches();
	}
	
	@Override
	public String parse(String url) {
		// Maps a video link to its thumbnail image; non-matching urls come back unchanged
		return pattern.matcher(url).replaceAll("http://i.ytimg.com/vi_webp/$3/mqdefault.webp");
	}
	
}
