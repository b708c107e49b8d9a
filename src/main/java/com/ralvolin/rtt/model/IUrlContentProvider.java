package com.ralvolin.rtt.model;

/**
 * Recognises a kind of url and turns it into the address of its preview image.
 */
public interface IUrlContentProvider {

    boolean isValid(String url);

    String parse(String url);
}
