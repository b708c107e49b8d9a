/*
 * Describes one attachment of a chat message: its local and remote uri, extension, name, size,
 * transfer flags and content type. Two static helpers go with it: one turns a content type into a
 * display label, the other classifies a local uri by its MIME type.
 */
package com.ralvolin.rtt.model;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.ralvolin.rtt.util.UriUtil;

public class ChatMessageContent {
	
	public String localUri;
	
	public String ext;
	
	public String uri;

	public String name;
	
	public Long size;

	public boolean downloaded = false;
	
	public boolean uploaded = true;
	
	/**
	 * None marks an empty or removed attachment; ChatMessage.isDelete counts such entries as
	 * deleted.
	 */
	public static enum ChatMessageContentType {
		Image, Video, Audio, Document, Other, None, Sticker
	}
	
	public ChatMessageContentType contentType;
	
	/**
	 * Other maps to "File"; None and null both map to "UnKnown".
	 */
	public static String getContentTypeString(ChatMessageContentType contentType) {
		return contentType == ChatMessageContentType.Image ? "Image" : (contentType == ChatMessageContentType.Sticker
		        ? "Sticker" : (contentType == ChatMessageContentType.Video ? "Video" : (contentType == ChatMessageContentType.Audio
		                ? "Audio" : (contentType == ChatMessageContentType.Document ? "Document" : (contentType == ChatMessageContentType.Other ? "File" : "UnKnown")))));
	}
	
	public static ChatMessageContentType getContentType(Context context, Uri uri) {
		// Keeps only the part of the MIME type reported by UriUtil that comes before the slash,
		// e.g. "video/mp4" gives "video".
		String contentType = UriUtil.getContentType(context, uri).split("/")[0];
		
		ChatMessageContentType localContentType;
		
		if (contentType.equalsIgnoreCase("audio")) {
			localContentType = ChatMessageContentType.Audio;
		} else if (contentType.equalsIgnoreCase("image")) {
			localContentType = ChatMessageContentType.Image;
		} else if (contentType.equalsIgnoreCase("video")) {
			localContentType = ChatMessageContentType.Video;
		} else if (contentType.equalsIgnoreCase("application") || contentType.equalsIgnoreCase("text")) {
			localContentType = ChatMessageContentType.Document;
		} else {
			localContentType = ChatMessageContentType.Other;
		}
		
		// A video MIME type can hold audio only. When the retriever gives no has-video value, the
		// content is treated as Audio. Errors from release are ignored.
		if (localContentType == ChatMessageContentType.Video) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(context, uri);
			String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
			try {
				retriever.release();
			} catch (Exception e) {
			}

			if (hasVideo == null) {
				localContentType = ChatMessageContentType.Audio;
			}
		}
		
		return localContentType;
	}
	
}
