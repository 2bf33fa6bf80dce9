/*
 * Callbacks for when a voice starts and when an AutoPlayVoice stops.
 */
package com.fenlenia.dgj.util;

public interface OnVoiceStopListener
{
  public void onVoiceStart();

  public void onVoiceStop(AutoPlayVoice voice);
}
