package com.ralvolin.rtt.view.kbv;

/**
 * One transition as a TransitionGenerator hands it out. Nothing in the app makes transitions yet,
 * so it carries no data.
 */
public class Transition {
}
