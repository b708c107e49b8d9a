/*
 * Finds the content provider that handles a URL, using a static list that is filled once when the
 * class loads.
 */
package com.ralvolin.rtt.model;

import com.ralvolin.rtt.contentproviders.VevoContentProvider;
import com.ralvolin.rtt.contentproviders.YoutubeContentProvider;

import java.util.ArrayList;

public class UrlContentProvider {
    private static ArrayList<IUrlContentProvider> contentProviders = new ArrayList<>();

    static {
        contentProviders.add(new YoutubeContentProvider());
        contentProviders.add(new VevoContentProvider());
    }

    /**
     * Asks each provider in list order and returns the first match, so YouTube is tried before
     * Vevo; returns null when none accept the URL.
     */
    public static IUrlContentProvider parse(String url) {
        for (IUrlContentProvider provider : contentProviders) {
            if (provider.isValid(url)) {
                return provider;
            }
        }

        return null;
    }
}
