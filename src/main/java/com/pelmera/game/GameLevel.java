/*
 * Runs one puzzle level. It builds the board from stats.levelKey, maps touches to cells and plays
 * moves through LevelLogic, reacting with sounds, speech and message boxes. A touch goes
 * fieldClick, clickCell, board.play. The returned code drives mistake counting and mistake hints.
 * Once the board is solved, it also triggers completion music, grading for school levels and
 * saving of the best result. Zoom and scroll state come from ScrollPosition: draw and scaleView
 * apply it, and fieldClick undoes the same scale. saveLevel and loadLevel store and replay board
 * state for non-school levels.
 */
package com.pelmera.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.Logger;
import com.pelmera.tools.MediaManager;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.Point;
import com.pelmera.tools.RandomUtil;
import com.pelmera.tools.ScrollPosition;
import com.pelmera.tools.SproxelManager;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GameLevel extends ScrollPosition
{
  private LogOutput logger = null;
  private LevelGeometryManager renderer = null;
  
  public LevelLogic board = null;
  public boolean noteMode = false;
  
  /**
   * Size of the visible play area in board units; it is overwritten in the constructor and used
   * only for unscaled touch mapping.
   */
  private float viewWidth = 4, viewHeight = 7;
  
  private MediaManager audio = null;
  private Context context = null;
  public boolean cancelRequested = false;
  
  /**
   * Per-session counters; on completion they are weighed against the stored best before being
   * saved.
   */
  private int hintsUsed = 0, mistakesMade = 0;
  
  private CanarySpeaker canarySpeech = null, messageBox = null;
  /**
   * Set when showMistakeMessage hid the canary speech, so hideMistakeMessage knows to resume it.
   */
  private boolean speechPending = false;
  
  private boolean practice = false;
  
  /**
   * Scalable boards are drawn at scale 1.25 and may toggle zoom; extra-large boards start zoomed
   * and toggleZoom refuses to change them.
   */
  private boolean scalable = false, extraLarge = false;
  private int turnsSinceMistake = 0; // turns played while a mistake is present
  private boolean zoomed = false;
  
  public MapField stats = null;
  
  GameLevel(LogOutput logger, PhoneAbilities phone, Context context, GuiRenderer guiDataRenderer, MediaManager audio, SproxelManager sproxelmanager, CanarySpeaker canarySpeech, CanarySpeaker messageBox, MapField stats, float width, float height, boolean practiceMode)
  {
    super(logger, -2.5f, 2.5f, 0.0f, 0.0f, 7.0f, 0.8f, -2.5f, 2.5f, 0.0f, 0.0f, true);
    this.context = context;
    this.audio = audio;
    this.canarySpeech = canarySpeech;
    this.messageBox = messageBox;
    
    this.stats = stats;
    
    audio.playStreamedMusic(stats.musicFileName, true, 2.5f); // start music
    
    board = new LevelLogic(context, stats.levelKey);

    viewWidth = width;
    viewHeight = height;

    
    // A board wider than 8 or taller than 12 switches to the 1.25 scale; wider than 10 or taller
    // than 15 counts as extra large.
    scalable = board.width > 8 || board.height > 12;
    extraLarge = board.width > 10 || board.height > 15;
    if (scalable) sproxelmanager.setScale(1.25f); else sproxelmanager.setScale(1.0f);
   
    if (extraLarge)
    {
      zoomed = true;
      
      targetX = -1.75f;
      posX = 1.75f;
    }

    if (board.width > 11)
    {
      // Boards wider than 11 widen the horizontal scroll range by half the excess on each side;
      // width 13 gives overlap 1, so minX is -3.5 and maxX is 3.5.
      float overlap = (board.width - 11) / 2.0f;
      minX = -2.5f - overlap;
      maxX = 2.5f + overlap;
    }
    if (board.height > 15)
    {
      // The same applies to heights above 15: height 19 gives overlap 2, so minY is -4.5 and maxY
      // is 4.5.
      float overlap = (board.height - 15) / 2.0f;
      minY = -2.5f - overlap;
      maxY = 2.5f + overlap;
    }
    
    renderer = new LevelGeometryManager(board.width, board.height, logger, phone, sproxelmanager);
    guiDataRenderer.buildGrid(board);

    this.logger = logger;
    
    practice = practiceMode;

    // School levels mark their edges in the renderer and call stats.tick() while the level is
    // being constructed.
    if (board.isSchool())
    {
      board.markSchoolEdges(renderer);
      this.stats.tick();
    }
  }
  
  /**
   * Picks the school completion text. While stats.isTickFull() is false it shows a plain completed
   * text, for a new record a best-time text, and otherwise a graded text. The resource
   * placeholders "11", "22" and "33" become 5, the formatted time and the grade.
   */
  private void showCompletionGrade(boolean newHighscore)
  {
    int time = (int) stats.getSchoolTime();
    
    String text = "";
    if (!stats.isTickFull()) text = context.getResources().getString(R.string.school_level_completed_text);
    else if (newHighscore)
    {
      text = context.getResources().getString(R.string.school_besttime_text);
      text = text.replaceAll("11", Integer.toString(5));
      text = text.replaceAll("22", RandomUtil.formatTime(time, true));
    }
    else
    {
      // Calculate a grade on a scale of A++ to F-
      
      text = context.getResources().getString(R.string.school_completed_text);
      text = text.replaceAll("11", Integer.toString(5));

      String grade = "F-";
      // Integer division by 5: a total of 33 seconds gives avgTime 6.
      int avgTime = time / 5;
      
      // Boards 4 rows high use tighter limits, so avgTime 6 gives A+ here but A++ for other
      // heights; averages at or above the last limit (28 or 50) keep F-.
      if (board.height == 4)
      {
        if (avgTime < 6) grade = "A++";
        else if (avgTime < 7) grade = "A+";
        else if (avgTime < 8) grade = "A";
        else if (avgTime < 9) grade = "B+";
        else if (avgTime < 10) grade = "B";
        else if (avgTime < 12) grade = "C+";
        else if (avgTime < 14) grade = "C";
        else if (avgTime < 16) grade = "D+";
        else if (avgTime < 19) grade = "D";
        else if (avgTime < 23) grade = "E";
        else if (avgTime < 28) grade = "F";
      }
      else
      {
        if (avgTime < 10) grade = "A++";
        else if (avgTime < 12) grade = "A+";
        else if (avgTime < 14) grade = "A";
        else if (avgTime < 17) grade = "B+";
        else if (avgTime < 20) grade = "B";
        else if (avgTime < 23) grade = "C+";
        else if (avgTime < 27) grade = "C";
        else if (avgTime < 31) grade = "D+";
        else if (avgTime < 35) grade = "D";
        else if (avgTime < 40) grade = "E";
        else if (avgTime < 50) grade = "F";
      }
      
      text = text.replaceAll("33", grade);
      text = text.replaceAll("22", RandomUtil.formatTime(time, true)); // after the grade, so a "33" in the time stays
    }
    
    messageBox.startAnimation(text);
    messageBox.playSentenceSound();
    canarySpeech.hide();
  }
  
  /**
   * Does nothing while the message box is already enabled, so a shown message is not replaced;
   * speechPending keeps hide's result so the canary can be resumed later.
   */
  private void showMistakeMessage(int arrayId)
  {
    if (!messageBox.isEnabled())
    {
      messageBox.speakSentence(pickRandomText(arrayId), R.array.sound_canary_speech_mistake);
      speechPending = canarySpeech.hide();
    }
  }
  
  /**
   * Clears the message box only when board.hasMovesLeft() is false, and resumes the canary speech
   * that showMistakeMessage hid.
   */
  private void hideMistakeMessage()
  {
    if (!board.hasMovesLeft())
    {
      messageBox.hide();
      if (speechPending)
      {
        canarySpeech.resume();
        speechPending = false;
      }
    }
  }

  /**
   * Hints take precedence over mistakes: the canary speaks a tip text plus the count, with a
   * singular or plural ending. With neither, the message box shows a random completed text and the
   * canary is hidden.
   */
  private void showLevelCompleteMessage()
  {
    zoomed = false; // release zoom when moving to summary screen

    // check if there is a funny congratulating message to show
    if (hintsUsed > 0)
    {
      String text = pickRandomText(R.array.level_completed_tip_used_texts);

      text += "\n"+context.getResources().getString(R.string.level_completed_tip_used_start);
      text += " " + hintsUsed + " ";
      
      if (hintsUsed>1) text += context.getResources().getString(R.string.level_completed_tip_used_ends);
      else text += context.getResources().getString(R.string.level_completed_tip_used_end);
      
      canarySpeech.speakSentence(text, R.array.sound_canary_speech_level_done_mistake);
      messageBox.hide();
    }
    else
    if (mistakesMade > 0)
    {
      String text = pickRandomText(R.array.level_completed_tip_used_texts);
      
      text += "\n" + context.getResources().getString(R.string.level_completed_mistake_made_start);
      text += " " + mistakesMade + " ";

      if (mistakesMade>1) text += context.getResources().getString(R.string.level_completed_mistake_made_ends);
      else                text += context.getResources().getString(R.string.level_completed_mistake_made_end);
      
      canarySpeech.speakSentence(text, R.array.sound_canary_speech_level_done_mistake);
      messageBox.hide();
    }
    else
    {
      messageBox.startAnimation(pickRandomText(R.array.level_completed_texts));
      messageBox.playSentenceSound();
      canarySpeech.hide();
    }
  }
  
  public void solveOneStep()
  {
    try
    {
      if (!board.isSolved() || board.hasMovesLeft())
      {
      
      // Uses the renderer's first field position when it has one; otherwise it picks a random cell
      // whose state is -99 or that is disabled, and whose startState is not positive.
      Point bestTestPos =  renderer.getFirstFieldPosition();
      
      int x = 0, y = 0;
      
      if (bestTestPos == null)
      {
        Vector<TileState> possibleFields = new Vector<TileState>();

        for (int h = 0; h < board.height; h++)
          for (int w = 0; w < board.width; w++)
            if (
            (board.cells[w][h].state == -99 || !board.cells[w][h].enabled) &&
            board.cells[w][h].startState <= 0) possibleFields.add(board.cells[w][h]);
        

        // With no candidates the index is 0 and elementAt throws; the catch below logs it, and
        // hintsUsed is not raised.
        int randomIndex = (int)(Math.random()*possibleFields.size());
        x = possibleFields.elementAt(randomIndex).col;
        y = possibleFields.elementAt(randomIndex).row;
      }
      else
      {
        x = bestTestPos.x;
        y = bestTestPos.y;
      }

      clickCell(x, y, (board.cells[x][y].startState >= 0)); // place the same state the level has as result
      // Each hint step raises hintsUsed, which weighs 3 in the saved score and selects the
      // tip-used completion speech.
      hintsUsed++;
      }
    }
    catch (Exception e)
    {
      new Logger("GameLevel::solveOneStep()", "Exception", e);
    }
  }
  
  /**
   * Turns a touch, given as fractions of the view, into a cell index and passes it to clickCell
   * with the current noteMode.
   */
  void fieldClick(float xPercentage, float yPercentage)
  {
    logger.log(1, "fieldClick() y percentage:" + yPercentage);
    
    if (!scalable)
    {
      // adjust actual x,y according to board.width/height relative to view width
      float x = viewWidth * xPercentage, y = viewHeight * yPercentage;
 
      // Centres the board in the view: viewWidth 8, board width 6 and xPercentage 0.5 give 4 - 1 =
      // 3, so column 3.
      x -= (viewWidth - board.width) / 2;
      y -= (viewHeight - board.height) / 2;
      
      logger.log(1, "fieldClick() field y:" + y);
      clickCell((int) Math.floor(x), (int) Math.floor(y), noteMode);
    }
    else
    {
      if (zoomed)
      {
        // Undoes the 1.25 scale that scaleView applies around the centre: 0.9 becomes 0.5 + 0.4 /
        // 1.25 = 0.82.
        xPercentage = 0.5f + (xPercentage-0.5f) / 1.25f;
        yPercentage = 0.5f + (yPercentage-0.5f) / 1.25f;
      }
      
      // the scaled-up board area is 10 units wide and 17.75 units high
      float x = (10 * xPercentage), y = (17.75f * yPercentage);
      
      // Centres the board in that area: width 8 at xPercentage 0.5 gives 5 - 1 = 4, so column 4.
      x -= (10 - board.width) / 2.0f;
      y -= (17.75f - board.height) / 2.0f;

      if (zoomed)
      {
        // Removes the scroll offset so a zoomed, scrolled board still maps to the touched cell.
        x -= posX;
        y -= posY;
      }

      logger.log(1, "fieldClick() field y C:" + y);
      clickCell((int) Math.floor(x), (int) Math.floor(y), noteMode);
    }
  }

  /**
   * Plays one move and handles what follows from it. board.play returns a code: 1 and 2 place the
   * field, and 1 also counts a mistake; 3 and other values are rejected. Out-of-range coordinates
   * return early, so callers can pass raw floored touch positions.
   */
  void clickCell(int x, int y, boolean asNote)
  {
    if (x < 0 || y < 0 || x >= board.width || y >= board.height) return;
    
    int moveAllowed = board.play(x, y, asNote, renderer);
    
    // While GameView.defaultState is stateRunning, each move made with board.hasMovesLeft() true
    // raises turnsSinceMistake, and above 5 the 'soon' message appears; a move with it false
    // resets the count.
    if (GameView.defaultState == GameView.stateRunning)
    {
      if (board.hasMovesLeft())
      {
        turnsSinceMistake++;
        
        logger.log(1, "GameLevel.fieldClick() TurnsSinceLastMistake:" + turnsSinceMistake);
        
        if (turnsSinceMistake > 5)
        {
          logger.log(1, "GameLevel.fieldClick() showing MistakeBox because SOON && TurnsSinceLastMistake:" + turnsSinceMistake);
          showMistakeMessage(R.array.mistake_present_soon_texts);
        }
      }
      else
      {
        turnsSinceMistake = 0;
        logger.log(2, "GameLevel.fieldClick() resetting TurnsSinceLastMistake:" + turnsSinceMistake);
      }
    }
    
    if (moveAllowed == 1 || moveAllowed == 2)
    {
      if (!board.hasMovesLeft()) hideMistakeMessage();

      // now test state here
      audio.playSound(context.getResources().getString(R.string.sound_level_field_placed));
      
      board.notifyCell(renderer, x, y, asNote);
      
      if (moveAllowed == 1)
      {
        mistakesMade++;
        // Starting at 1 means five more running-state moves reach the threshold of more than 5.
        if (turnsSinceMistake == 0) turnsSinceMistake = 1;
        if (GameView.defaultState == GameView.stateIdle)
        {
          logger.log(1, "GameLevel.fieldClick() showing MistakeBox because INSTANT ");
          showMistakeMessage(R.array.mistake_something_wrong_texts);
        }
      }
    }
    else
    {
      audio.playSound(context.getResources().getString(R.string.sound_level_notPlaced));

      if (moveAllowed == 3 && GameView.defaultState == GameView.stateIdle) showMistakeMessage(R.array.mistake_already_correct_texts);
      else hideMistakeMessage();

    }
    
    // applyDeductions runs after every click, placed or not; a true result plays the decoration
    // sound.
    if (board.applyDeductions(renderer)) audio.playSound(context.getResources().getString(R.string.sound_level_deco_appear));
    
    // changed, inherited from ScrollPosition, reports to the caller that the renderer has pending
    // updates.
    changed = renderer.hasPendingUpdates();
    if (changed) logger.log(2, "GameLevel.fieldClick() redraw needed: " + true);
    
    if (board.isSolved())
    {
      // A solved board with board.hasMovesLeft() still true is not complete; only the end-of-level
      // mistake message and sound follow.
      if (board.hasMovesLeft())
      {
        showMistakeMessage(R.array.mistake_present_end_of_level_texts);
        audio.playSound(context.getResources().getString(R.string.sound_level_unfinished_mistake_present));
      }
      else
      {
        // play level completed music
        
        if (stats.isSchool())
        {
          // The recordSchoolRun result chooses between the best-time and graded texts; the reward
          // music plays only when stats.isTickFull() is true.
          boolean highScore = stats.recordSchoolRun();
          showCompletionGrade(highScore);
          
          // as reward play new music
          if (stats.isTickFull()) audio.playStreamedMusic(context.getResources().getString(R.string.music_level_completed), false, 0.5f);
        }
        else
        {
          audio.playStreamedMusic(context.getResources().getString(R.string.music_level_completed), false, 0.5f);
          showLevelCompleteMessage();
        }
        
        // save level state to store as solved, but not for practice!
        if (!practice)
        {
          SharedPreferences prf = context.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE);
          
          // save minimum of mistakesMade, hintsUsed
          int mMade = prf.getInt("Mistakes_" + board.getLevelName(), 9999);
          int hUsed = prf.getInt("Hints_" + board.getLevelName(), 9999);
          
          // Keeps the better of this run and the stored one by the score mistakes * 2 + hints * 3,
          // lower being better. Stored defaults of 9999 make a first completion always win. A
          // stored run with 1 mistake (score 2) beats a new run with 1 hint (score 3), so the
          // stored counts are written back. The fields themselves are overwritten.
          if (mistakesMade * 2 + hintsUsed * 3 > mMade * 2 + hUsed * 3)
          {
            mistakesMade = mMade;
            hintsUsed = hUsed;
          }
          
          SharedPreferences.Editor edit = prf.edit();
          edit.putBoolean("LevelDone_" + board.getLevelName(), true);
          edit.putInt("Mistakes_" + board.getLevelName(), mistakesMade);
          edit.putInt("Hints_" + board.getLevelName(), hintsUsed);
          
          edit.putInt("SBest_" + board.getLevelName(), stats.bestSchoolTime);
          edit.putInt("STotal_" + board.getLevelName(), stats.totalSchoolTime);
          edit.putInt("SPlays_" + board.getLevelName(), stats.schoolPlays);
          
          edit.commit();
          
          logger.log(1, "Level isDone() && isMistakePresent()==false thus saved preferences for level id:" + board.getLevelName());
        }
      }
    }
  }
  
  /**
   * Stores the board state under stored_level_ plus the level name for non-school levels;
   * loadLevel reads the same key.
   */
  public void saveLevel(SharedPreferences prf)
  {
    if (!board.isSchool())
    {
      SharedPreferences.Editor edit = prf.edit();
      String arr = board.getStateKey();
      edit.putString("stored_level_" + board.getLevelName(), arr);
      edit.commit();
    }
  }

  /**
   * Swaps in new speaker views, marks the renderer dirty so it is drawn again, and leaves note
   * mode.
   */
  public void setViews(CanarySpeaker canarySpeech, CanarySpeaker messageBox)
  {
    this.canarySpeech = canarySpeech;
    this.messageBox = messageBox;
    
    renderer.markDirty();
    
    noteMode = false;
  }
  
  void draw(GL10 gl)
  {
    // Translation and the later smoothAndClamp run only while zoomed, so an unzoomed board is
    // drawn without scroll offset.
    if (zoomed) applyTranslation(gl); // zoomed mode
    
    if (board.isSolved())
    {
      board.hasMovesLeft();
    }
    
    changed = renderer.draw(gl);
    
    if (zoomed) smoothAndClamp();
  }
  
  /**
   * Advances the school timer while the board is not finished yet, and reports when a whole second is
   * crossed, e.g. 2.9 to 3.1.
   */
  public boolean advanceSchoolTime(float deltaTime)
  {
    if (board.isSchool() && !isDone())
    {
      float oldTime = stats.getSchoolTime();
      float newTime = stats.addTime(deltaTime);
      
      if ((int) newTime > (int) oldTime) return true;
    }
    return false;
  }
  
  /**
   * SEARCH advances GameView.placementButton and BACK sets cancelRequested, which makes shouldExit
   * true; both consume the key. MENU requests a hint but returns false, as all other keys do.
   */
  boolean handleKey(int keyCode)
  {
    switch (keyCode)
    {
      case KeyEvent.KEYCODE_SEARCH:
      {
        if (GameView.placementButton != null) GameView.placementButton.onAdvance();
        return true;
      }
      case KeyEvent.KEYCODE_BACK:
      {
        cancelRequested = true;
        
        audio.playSound(context.getResources().getString(R.string.sound_map_level_canceled));
        return true;
      }
      case KeyEvent.KEYCODE_MENU:
      {
        solveOneStep();
        return false;
      }
    }
    
    return false;
  }
  
  String pickRandomText(int arrayId)
  {
    String[] arr = context.getResources().getStringArray(arrayId);
    // Math.random() is below 1, so the index stays inside the array; an empty array would throw.
    return arr[(int)(Math.random() * arr.length)];
  }
  
  /**
   * Replays a stored string of width, height, then one value per cell, row by row. It skips -99,
   * replays values of 0 or more with asNote true and other values with false. Replay goes through
   * clickCell, so its sounds, counters and messages run as they do for touches.
   */
  public void loadLevel(SharedPreferences prf)
  {
    if (!board.isSchool())
    {
      String arr = prf.getString("stored_level_" + board.getLevelName(), "");
      
      if (arr.length() > 0)
      {
        String[] tok = arr.split(",");
        
        // A string stored for other dimensions is logged and ignored rather than replayed.
        if (Integer.parseInt(tok[0]) != board.width || Integer.parseInt(tok[1]) != board.height)
        {
          logger.log(1, "GameLevel.loadLevel() for: " + board.getLevelName() + " did not receive proper level string!");
        }
        else
        {
          int j = 2;
          
          for (int y = 0; y < board.height; y++)
            for (int x = 0; x < board.width; x++, j++)
            {
              int state = Integer.parseInt(tok[j]);
              
              if (state != -99) clickCell(x, y, state >= 0);
            }
        }
      }
    }
  }
  
  /**
   * Uses the same 1.25 factor that fieldClick divides out when zoomed.
   */
  public void scaleView(GL10 gl)
  {
    if (scalable && zoomed) gl.glScalef(1.25f, 1.25f, 1.25f); // extend render display slighly
  }

  /**
   * Solved with board.hasMovesLeft() false; a solved board that still reports moves left is not
   * done.
   */
  boolean isDone()
  {
    return (board.isSolved() && !board.hasMovesLeft());
  }
  
  boolean shouldExit()
  {

   // Exits at once on cancel, or on completion once the renderer reports isComplete().
   return (cancelRequested || (renderer.isComplete() && isDone()));
  }
  
  public int getVisibleCount()
  {
    return renderer.getVisibleCount();
  }
  
  public boolean isScalable()
  {
    return scalable;
  }
  
  public boolean isZoomed()
  {
    return zoomed;
  }
  
  /**
   * Only scalable, non-extra-large boards toggle; the return value is true when the toggle was
   * refused.
   */
  public boolean toggleZoom()
  {
    boolean success = (scalable && !extraLarge);
    
    if (success)
    {
      zoomed = !zoomed;
      changed = true;
    }
    
    return !success;
  }

  public MapField getActiveStats()
  {
    // Stats are handed out only for a finished, non-cancelled school level while pendingTicks is
    // below 5; otherwise the result is null.
    return (!cancelRequested && isDone() && board.isSchool() && stats.pendingTicks < 5) ? stats : null;
  }
  
  public int getExerciseNumber()
  {
    return stats.pendingTicks;
  }
  
}
