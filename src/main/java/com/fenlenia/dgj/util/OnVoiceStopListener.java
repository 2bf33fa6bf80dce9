package com.fenlenia.dgj.util;

/**
 * onVoiceStop receives the voice whose playback ended.
 */
public abstract interface OnVoiceStopListener
{
  public abstract void onVoiceStart();

  public abstract void onVoiceStop(AutoPlayVoice voice);
}
