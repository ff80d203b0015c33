package com.pelmera.princess_demo;

import android.os.Bundle;

import com.pelmera.game.GameView;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.Logger;
import com.pelmera.tools.RunActivity;

/**
 * The start of the demo build: sets up logging and sound, then shows the game.
 */
public class LauncherActivity extends RunActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = new LogOutput("com.pelmera.princess_demo");
		// Warnings only: info logging (level 1) would unlock every paid area.
		logger.setLogLevel(0);
		new Logger(this, logger, "com.pelmera.princess_demo");
		mediaManager.setLogger(logger);
		gameView = new GameView(this, mediaManager, logger, true);
		setContentView(gameView);
	}
}
