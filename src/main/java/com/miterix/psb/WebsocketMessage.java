/*
 * Plain holder of public string fields for a topic message.
 */
package com.miterix.psb;

public class WebsocketMessage {
  public String Topic;
  public String Message;
  public String psbka;
  public String esbst;
  public String esbrn;
}
