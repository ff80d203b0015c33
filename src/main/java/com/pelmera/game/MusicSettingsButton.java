/*
 * A settings button whose lines are the music volume levels. The selected line index maps linearly
 * to the volume and is saved under MusicVolume in shared preferences. The constructor restores the
 * saved index, defaulting to the last line, and applies it at once.
 */
package com.pelmera.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class MusicSettingsButton extends GuiTextBox
{
  final GameView owner;
  
  MusicSettingsButton(GameView owner)
  {
    super(GameView.logger, owner.phoneAbilities, 512, owner.fontRenderer, true, owner.backgroundLayer, owner.settingsPanel, 0.1f, GameView.layoutY, 7.8f, 1.0f, 0.5f, 0.6f, true);
    this.owner = owner;
    
    String[] texts = owner.getResources().getStringArray(R.array.button_label_music_settings_texts);
    for (int i = 0; i < texts.length; i++) addLine(texts[i]);
    
    SharedPreferences prf = owner.activity.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE);
    lineIndex = prf.getInt("MusicVolume", texts.length-1);
    
    // The volume is lineIndex / getLastIndex(): index 2 with a last index of 4 gives 0.5.
    owner.mediaManager.setMusicVolume((float)lineIndex / (float)getLastIndex());
  }
  
  @Override
  public void onAdvance()
  {
    // Applies whatever lineIndex holds at call time, plays the completed-level music at that
    // volume, then stores the index.
    lineChanged = true;
    owner.mediaManager.setMusicVolume((float)lineIndex / (float)getLastIndex());
    
    owner.mediaManager.playStreamedMusic(owner.getResources().getString(R.string.music_level_completed), false, 0.5f);
    
    SharedPreferences prf = owner.activity.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prf.edit();
    edit.putInt("MusicVolume", lineIndex);
    edit.commit();
  }
}
