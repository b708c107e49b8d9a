/*
 * Url content provider that accepts no url: isValid returns false and parse hands back its input
 * unchanged.
 */
package com.ralvolin.rtt.contentproviders;

import com.ralvolin.rtt.model.IUrlContentProvider;

public class VevoContentProvider implements IUrlContentProvider {
	
	public VevoContentProvider() {
	}
	
	@Override
	public boolean isValid(String url) {
		return false;
	}
	
	@Override
	public String parse(String url) {
		return url;
	}
	
}
