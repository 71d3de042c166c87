/*
 * Runs the front end of the game on a 240x320 screen: logo sequence, title and sound prompt, a
 * card animation, the intro screen, the main menu with its sound, help, about, load and exit
 * pages, and the start of a new game. tick moves timed states on and handleKey reacts to keys per
 * state, both through changeState, while paint draws whatever screenState selects. setState
 * releases images held for some old states and then loads the images the new state needs. The
 * cursor and currentSaveSlot fields are shared by the key handlers and the draw methods that show
 * them. Choosing a new game reads hero records from /bin/g.bin and resets party, script variables
 * and map events before control passes to the stage.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen3
  extends GameScreen
{
  /**
   * Cursor shared by the menu states, with a range that depends on the state: 0..6 in the main
   * menu, 0..1 in state 5 and 0..GameData.sizes[13] - 1 in state 2.
   */
  public byte cursor;
  /**
   * Static, so one image is shared by every instance; resetScene sets it back to null.
   */
  public static Image sharedImage;
  long elapsedTicks = 0L;
  /**
   * Its value is copied into each cardTableSteps row when an instance is built, so changing it
   * later leaves rows already built unchanged.
   */
  public static int maxTicks = 40;
  /**
   * Row index into cardTableSteps. It is static, so its value carries across instances; tick
   * advances it in state -7 and drawCardTable reads it.
   */
  public static int cardTableStep = 0;
  int[] xOffsetsA = new int[] { 35, 88, 140 };
  int[] xOffsetsB = new int[] { 48, 119, 191 };
  int[] xOffsetsC = new int[] { 51, 103, 156 };
  int[] xOffsetsD = new int[] { 89, 160, 229 };
  int[] xOffsetsE = new int[] { 74, 181, 286 };
  /**
   * yOffsets and yOffsetsC must stay declared above cardTableSteps, since field initialisers run
   * in textual order and the table copies their values. drawCardTable compares a kind-8 y with
   * yOffsetsC[0], [1] and [2] to choose a frame, so those three values must stay distinct.
   */
  int[] yOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
  int[] yOffsetsB = new int[] { 16, 12, 2, -8, -12 };
  int[] yOffsetsC = new int[] { 18, 15, -2, 0 };
  int baseY = 72;
  
  /**
   * One row per animation frame. drawCardTable reads entries 0 to 5 as (kind, y) pairs for slots
   * 0, 1 and 2 at the xOffsetsB columns: kind -1 draws nothing, 8 picks its frame by y, and other
   * kinds draw logoImagesBank[kind] centred at y + 134. For example, row 1 draws images 5, 3 and 4
   * at x 48, 119 and 191, all centred at y 5 + 134 = 139.
   */
  public int[][] cardTableSteps = {
    {
      5, this.yOffsets[6], 3, this.yOffsets[6], 4, this.yOffsets[6], 500 }, 
    {
      5, this.yOffsets[2], 3, this.yOffsets[2], 4, this.yOffsets[2], this.maxTicks }, 
    {
      5, this.yOffsets[1], 3, this.yOffsets[1], 4, this.yOffsets[1], this.maxTicks }, 
    {
      5, this.yOffsets[0], 3, this.yOffsets[0], 4, this.yOffsets[0], this.maxTicks, 5 }, 
    { -1, this.yOffsetsC[0], -1, this.yOffsetsC[0], -1, this.yOffsetsC[0], this.maxTicks }, 
    { -1, this.yOffsetsC[0], 8, this.yOffsetsC[0], -1, this.yOffsetsC[0], this.maxTicks }, 
    { -1, this.yOffsetsC[0], 8, this.yOffsetsC[1], -1, this.yOffsetsC[0], this.maxTicks }, 
    { -1, this.yOffsetsC[0], 8, this.yOffsetsC[2], -1, this.yOffsetsC[0], this.maxTicks }, 
    { -1, this.yOffsetsC[0], 8, this.yOffsetsC[3], -1, this.yOffsetsC[0], this.maxTicks }, 
    { -1, this.yOffsetsC[0], 8, this.yOffsetsC[0], -1, this.yOffsetsC[0], this.maxTicks }, 
    { -1, this.yOffsetsC[0], 8, this.yOffsetsC[1], 8, this.yOffsetsC[0], this.maxTicks, 4 }, 
    { -1, this.yOffsetsC[0], 8, this.yOffsetsC[2], 8, this.yOffsetsC[1], this.maxTicks }, 
    { 8, this.yOffsetsC[0], 8, this.yOffsetsC[3], 8, this.yOffsetsC[2], this.maxTicks }, 
    { 8, this.yOffsetsC[1], 8, this.yOffsetsC[0], 8, this.yOffsetsC[3], this.maxTicks }, 
    { 8, this.yOffsetsC[2], 8, this.yOffsetsC[1], 8, this.yOffsetsC[0], this.maxTicks }, 
    { 8, this.yOffsetsC[3], 8, this.yOffsetsC[2], 8, this.yOffsetsC[1], this.maxTicks }, 
    { 8, this.yOffsetsC[0], 8, this.yOffsetsC[3], 8, this.yOffsetsC[2], this.maxTicks }, 
    { 8, this.yOffsetsC[1], 8, this.yOffsetsC[0], 8, this.yOffsetsC[3], this.maxTicks }, 
    { 8, this.yOffsetsC[2], 5, this.yOffsets[0], 8, this.yOffsetsC[0], this.maxTicks }, 
    { 8, this.yOffsetsC[3], 5, this.yOffsets[1], 8, this.yOffsetsC[1], this.maxTicks }, 
    { 8, this.yOffsetsC[0], 5, this.yOffsets[2], 8, this.yOffsetsC[2], this.maxTicks }, 
    { 8, this.yOffsetsC[1], 5, this.yOffsets[3], 8, this.yOffsetsC[3], this.maxTicks }, 
    { 8, this.yOffsetsC[2], 5, this.yOffsets[4], 8, this.yOffsetsC[0], this.maxTicks }, 
    { 8, this.yOffsetsC[3], 5, this.yOffsets[5], 8, this.yOffsetsC[1], this.maxTicks }, 
    { 6, this.yOffsets[0], 5, this.yOffsets[6], 8, this.yOffsetsC[2], this.maxTicks }, 
    { 6, this.yOffsets[1], 5, this.yOffsets[6], 8, this.yOffsetsC[3], this.maxTicks }, 
    { 6, this.yOffsets[2], 5, this.yOffsets[6], 8, this.yOffsetsC[0], this.maxTicks }, 
    { 6, this.yOffsets[3], 5, this.yOffsets[6], 8, this.yOffsetsC[1], this.maxTicks }, 
    { 6, this.yOffsets[4], 5, this.yOffsets[6], 8, this.yOffsetsC[2], this.maxTicks }, 
    { 6, this.yOffsets[5], 5, this.yOffsets[6], 8, this.yOffsetsC[3], this.maxTicks }, 
    { 7, this.yOffsets[0], 5, this.yOffsets[6], 6, this.yOffsets[6], this.maxTicks }, 
    { 7, this.yOffsets[1], 5, this.yOffsets[6], 6, this.yOffsets[6], this.maxTicks }, 
    { 7, this.yOffsets[2], 5, this.yOffsets[6], 6, this.yOffsets[6], this.maxTicks }, 
    { 7, this.yOffsets[6], 5, this.yOffsets[6], 6, this.yOffsets[6], 1000 } };
  
  /**
   * Size of the two corner images in states -8 and 14: the left one goes at (0, 298) and the right
   * one at (191, 298), from 320 - 22 and 240 - 49.
   */
  int buttonWidth = 49;
  int buttonHeight = 22;
  
  public GameScreen3()
  {
    this.screenKind = 1;
  }
  
  /**
   * States with no case here, such as the logo states, the title, the card animation and the timed
   * states 8 to 13, ignore keys.
   */
  public void handleKey(int key)
  {
    switch (this.screenState)
    {
    case -8: 
      keyExit(key);
      break;
    case 1: 
      keyMain(key);
      break;
    case 2: 
      keyHelp(key);
      break;
    case 3: 
      keyLoadSlot(key);
      break;
    case 4: 
      keyAbout(key);
      break;
    case 5: 
      keySound(key);
      break;
    case 6: 
      keySoundPrompt(key);
      break;
    case 7: 
      keyIntro(key);
      break;
    case 14: 
      keyExitConfirm(key);
    }
  }
  
  /**
   * Every state draws for a 240x320 screen, with x 120 as the horizontal centre. States 8 to 13
   * end in paintBackground or clearScreen, and tick keeps each of them for only six updates.
   */
  public void paint()
  {
    switch (this.screenState)
    {
    case -8: 
      fillRect(0, 0, 0, 240, 320, 0);
      // Logo 2 is centred on the screen; the corner images come from logoImagesBank[15] and [16],
      // which loadImages fills for state -8.
      drawClippedImage(this.logoImagesBank[2], 120 - this.logoImagesBank[2].getWidth() / 2, (320 - this.logoImagesBank[2].getHeight()) / 2, this.logoImagesBank[2].getWidth(), this.logoImagesBank[2].getHeight(), 0, 0);
      
      drawClippedImage(this.logoImagesBank[15], 0, 320 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
      drawClippedImage(this.logoImagesBank[16], 240 - this.buttonWidth, 320 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
      
      break;
    case -7: 
      drawCardTable();
      break;
    case -6: 
      drawTitleScreen();
      break;
    case -2: 
    case -1: 
    case 0: 
      // The three logo states share logoImagesBank[0], which loadImages refills per state; for
      // example, a 100x40 image is drawn at ((240 - 100) / 2, (320 - 40) / 2) = (70, 140).
      drawLogo((240 - this.logoImagesBank[0].getWidth()) / 2, (320 - this.logoImagesBank[0].getHeight()) / 2);
      
      break;
    case 1: 
      drawMenu();
      break;
    case 2: 
      drawHelpPage(32, 36);
      break;
    case 3: 
      // Shows the selected slot; keyLoadSlot keeps currentSaveSlot within 0..2.
      drawSavePanel(this.currentSaveSlot, 1);
      
      break;
    case 4: 
      drawAbout(32, 36);
      break;
    case 5: 
      drawSoundSetting();
      break;
    case 6: 
      drawPrompt();
      break;
    case 7: 
      drawIntroScreen();
      break;
    case 8: 
      paintBackground();
      break;
    case 9: 
      clearScreen();
      break;
    case 10: 
      drawSoundChoice();
      clearScreen();
      break;
    case 11: 
      drawMenu();
      paintBackground();
      break;
    case 12: 
      drawWaiting();
      paintBackground();
      break;
    case 13: 
      drawMenu();
      clearScreen();
      break;
    case 14: 
      drawExitDialog();
    }
  }
  
  /**
   * The logo states 0, -1 and -2 count tick and move on after 51 updates in the order 0, -1, -2,
   * 7; states 8 to 13 count frameCounter and move on after 6; -6 waits 21 before the sound prompt.
   * Each resets its counter as it leaves, so the next timed state starts from zero.
   */
  public void tick()
  {
    switch (this.screenState)
    {
    case -7: 
      // frameCounter is not reset until the last row, so after the first 21 updates cardTableStep
      // advances one row on every update.
      if (++this.frameCounter > 20) {
        this.cardTableStep += 1;
      }
      // Stopping at length - 1 keeps cardTableSteps[cardTableStep] in range for drawCardTable. From then
      // on frameCounter is held at 0, and frameTimer counts 51 more updates before moving to state
      // 7.
      if (this.cardTableStep >= this.cardTableSteps.length - 1)
      {
        this.frameCounter = 0;
        if (++this.frameTimer > 50)
        {
          this.frameTimer = 0;
          // Music starts here only when sound was left on; keySoundPrompt starts track 14 when the
          // player turns sound on at the prompt.
          if (this.soundEnabled) {
            playMusic(0, -1);
          }
          changeState(this.screenState, (byte)7);
        }
      }
      break;
    case -6: 
      if (++this.frameCounter > 20)
      {
        this.frameCounter = 0;
        changeState(this.screenState, (byte)6);
      }
      break;
    case -2: 
      if (++this.tick > 50)
      {
        this.tick = 0;
        if (this.soundEnabled) {
          playMusic(0, -1);
        }
        changeState(this.screenState, (byte)7);
      }
      break;
    case -1: 
      if (++this.tick > 50)
      {
        this.tick = 0;
        changeState(this.screenState, (byte)-2);
      }
      break;
    case 0: 
      if (++this.tick > 50)
      {
        this.tick = 0;
        changeState(this.screenState, (byte)-1);
      }
      break;
    case 8: 
      if (++this.frameCounter > 5)
      {
        this.frameCounter = 0;
        // State 8 leads into the title path: -6 title, then 6 sound prompt, then -7 card
        // animation, then 7 intro.
        changeState(this.screenState, (byte)-6);
      }
      break;
    case 9: 
      if (++this.frameCounter > 5)
      {
        this.frameCounter = 0;
        // Hands control to game.menuScreen in state 10 through the transition helper instead of
        // changing this screen's own state.
        this.game.transitions.requestScreen(this, this.game.menuScreen, (byte)10);
      }
      break;
    case 10: 
      if (++this.frameCounter > 5)
      {
        this.frameCounter = 0;
        // Cursor 1 is set before the prompt; keySoundPrompt only toggles it, since its choice
        // rests on the key pressed.
        this.cursor = 1;
        this.tick = 0;
        changeState(this.screenState, (byte)6);
      }
      break;
    case 11: 
      if (++this.frameCounter > 5)
      {
        this.frameCounter = 0;
        // For a new game, hero data is rebuilt and saveTime cleared before the map takes its start
        // position from GameData.sizes[0] and GameData.sizes[1].
        startNewGame();
        this.saveTime = 0L;
        this.game.stage.startSceneAt(GameData.sizes[0], GameData.sizes[1]);
        this.game.transitions.requestScreen(this, this.game.stage, (byte)62);
      }
      break;
    case 12: 
      if (++this.frameCounter > 5)
      {
        this.frameCounter = 0;
        // readSaveSlot reads the slot keyLoadSlot left in currentSaveSlot, and the stage is
        // entered in state 63 rather than the 62 used for a new game.
        this.cursor = 0;
        readSaveSlot(this.currentSaveSlot);
        this.game.transitions.requestScreen(this, this.game.stage, (byte)63);
      }
      break;
    case 13: 
      if (++this.frameCounter > 5)
      {
        this.frameCounter = 0;
        changeState(this.screenState, (byte)1);
      }
      break;
    }
  }
  
  public void handleKeyRelease(int code) {}
  
  /**
   * Several paint and tick paths read this.game, such as drawScrollBackground and the transition
   * requests, so they need the controller stored here.
   */
  public void enter(GameCanvas controller)
  {
    this.game = controller;
  }
  
  /**
   * Drops the front-end images in all three banks, so whichever state comes next relies on
   * loadImages to bring back what it draws.
   */
  public void resetScene()
  {
    sharedImage = null;
    
    int[] ids = { 0, 1, 2, 3, 4, 5, 6 };
    clearImages(this.smallImages, ids);
    
    int[] ids1 = { 1, 7, 11, 19, 20, 21, 22, 29, 32 };
    clearImages(this.uiImages, ids1);
    
    int[] ids2 = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
    clearImages(this.logoImagesBank, ids2);
  }
  
  /**
   * Only the listed old states go through unloadImages; for any other old state, images stay
   * loaded.
   */
  public void setState(byte oldState, byte newState)
  {
    switch (oldState)
    {
    case -8: 
      unloadImages(oldState);
      break;
    case -7: 
      unloadImages(oldState);
      break;
    case -6: 
      unloadImages(oldState);
      break;
    case 1: 
      unloadImages(oldState);
      break;
    case 7: 
      unloadImages(oldState);
      break;
    case 0: 
      unloadImages(oldState);
      break;
    case -1: 
      unloadImages(oldState);
      break;
    case -2: 
      unloadImages(oldState);
    }
    // Runs for every new state, including those with no case of their own in loadImages, because
    // that method also reloads the common images.
    loadImages(newState);
  }
  
  /**
   * Clears per-state images by index; state 0 sets logoImagesBank[0] to null directly instead of
   * calling clearImages.
   */
  public void unloadImages(byte state)
  {
    int[] ids;
    switch (state)
    {
    case -8: 
      ids = new int[] { 2, 13, 14, 15, 16 };
      clearImages(this.logoImagesBank, ids);
      break;
    case -7: 
      ids = new int[] { 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
      clearImages(this.logoImagesBank, ids);
      break;
    case -6: 
      ids = new int[] { 0 };
      clearImages(this.logoImagesBank, ids);
      break;
    case -2: 
    case -1: 
    case 6: 
      ids = new int[] { 0 };
      clearImages(this.logoImagesBank, ids);
      break;
    case 0: 
      this.logoImagesBank[0] = null;
      break;
    case 3: 
      ids = new int[] { 1, 7, 11, 16, 19, 20, 21, 22, 32 };
      clearImages(this.uiImages, ids);
    }
  }
  
  /**
   * Always reloads uiImages 3, 8, 12, 29 and 32 and /logo/0.png into logoImagesBank[0], then adds
   * the state's own images. The logo states -2, -1 and 0 overwrite index 0 with their own picture
   * right after, so drawLogo shows that picture.
   */
  public void loadImages(byte state)
  {
    int[] ids = { 3, 8, 12, 29, 32 };
    loadImages(this.uiImages, ids, "n");
    
    this.logoImagesBank[0] = loadImage("/logo/0.png");
    int[] ids1;
    int[] ids2;
    switch (state)
    {
    case -8: 
      ids1 = new int[] { 2, 15, 16 };
      loadImages(this.logoImagesBank, ids1, "logo");
      break;
    case 14: 
      ids1 = new int[] { 13, 14 };
      loadImages(this.logoImagesBank, ids1, "logo");
      break;
    case -7: 
      ids1 = new int[] { 0, 1, 2, 3, 4, 5, 6 };
      // Only missing small images are loaded, so any still held from earlier are kept.
      for (int i = 0; i < ids1.length; i++) {
        if (this.smallImages[ids1[i]] == null) {
          this.smallImages[ids1[i]] = loadImage("/sm/" + ids1[i] + ".png");
        }
      }
      // Index 1 is the picture drawCardTable places at the top, and 3 to 10 cover every image
      // index drawCardTable can select from a row.
      ids2 = new int[] { 1, 3, 4, 5, 6, 7, 8, 9, 10 };
      loadImages(this.logoImagesBank, ids2, "logo");
      break;
    case -6: 
      // 0 and 11 are the two pictures drawTitleScreen uses, and 12 is the image drawPrompt adds in
      // state 6. Leaving -6 clears only index 0, which loadImages reloads for every state, so 11
      // and 12 are still held in state 6.
      ids1 = new int[] { 0, 11, 12 };
      loadImages(this.logoImagesBank, ids1, "logo");
      break;
    case -2: 
      this.logoImagesBank[0] = loadImage("/logo/7.png");
      break;
    case -1: 
      this.logoImagesBank[0] = loadImage("/logo/6.png");
      break;
    case 0: 
      this.logoImagesBank[0] = loadImage("/logo/5.png");
      break;
    case 1: 
    case 13: 
      // The main menu, also where the title is entered from the map or a battle after its
      // resetScene released the menu's pictures
      ids1 = new int[] { 0, 2, 3, 4, 6 };
      loadImages(this.smallImages, ids1, "sm");
      break;
    case 3: 
      ids1 = new int[] { 1, 7, 11, 16, 19, 20, 21, 22, 32 };
      loadImages(this.uiImages, ids1, "n");
    }
  }
  
  /**
   * The cursor runs over seven entries: new game, load, openWebsite, sound, help, about and the
   * exit dialog.
   */
  private void keyMain(int key)
  {
    switch (key)
    {
    case -6: 
    case -5: 
      // States 5 and 2 reuse the cursor starting at 0, so their handlers set it back
      // to 3 or 4 before returning to state 1. This brings the main-menu cursor back to the entry
      // that was chosen.
      switch (this.cursor)
      {
      case 0: 
        changeState(this.screenState, (byte)11);
        break;
      case 1: 
        loadSaveSummaries();
        this.currentSaveSlot = 0;
        changeState(this.screenState, (byte)3);
        break;
      case 2: 
        openWebsite();
        break;
      case 3: 
        this.cursor = 0;
        changeState(this.screenState, (byte)5);
        break;
      case 4: 
        this.cursor = 0;
        // allocateTextBlocks is called with the page count before wrapText fills blocks 0 to count
        // - 1, one per help page.
        allocateTextBlocks(GameData.sizes[13]);
        // Page i is laid out from textTables[16][i * 2 + 1], while drawHelpPage shows
        // textTables[16][cursor * 2] for the current page.
        for (int i = 0; i < GameData.sizes[13]; i++)
        {
          wrapText(this.textTables[16][(i * 2 + 1)], 144, 110, i);
        }
        changeState(this.screenState, (byte)2);
        break;
      case 5: 
        changeState(this.screenState, (byte)4);
        break;
      case 6: 
        changeState(this.screenState, (byte)14);
      }
      break;
    case -3: 
      // (cursor + 6) % 7 steps back without going negative, so 0 becomes 6. drawMenu cuts one
      // 23-pixel strip per entry from smallImages[4], so that image needs seven strips.
      this.cursor = ((byte)((this.cursor + 6) % 7));
      break;
    case -4: 
      this.cursor = ((byte)((this.cursor + 1) % 7));
    }
  }
  
  /**
   * The -7 key returns to the main menu with cursor 1, so the load entry stays selected.
   */
  private void keyLoadSlot(int key)
  {
    switch (key)
    {
    case -6: 
    case -5: 
      // Only a slot whose saveSlotHeroLevel is 0 or more can be loaded; the slot index wraps over
      // 0..2.
      if (this.saveSlotHeroLevel[this.currentSaveSlot] > -1) {
        changeState(this.screenState, (byte)12);
      }
      break;
    case -2: 
      this.currentSaveSlot += 1;
      if (this.currentSaveSlot > 2) {
        this.currentSaveSlot = 0;
      }
      break;
    case -1: 
      this.currentSaveSlot -= 1;
      if (this.currentSaveSlot < 0) {
        this.currentSaveSlot = 2;
      }
      break;
    case -7: 
      this.cursor = 1;
      changeState(this.screenState, (byte)1);
    }
  }
  
  /**
   * The -7 key returns to the main menu without changing the sound setting and without the
   * menuOpen check that the confirm keys make.
   */
  public void keySound(int key)
  {
    switch (key)
    {
    case -6: 
    case -5: 
      // Cursor 0 turns sound on, starting music only if it was off, and cursor 1 turns it off. Keys -3
      // and -4 both just toggle between the two.
      if (this.cursor == 0)
      {
        if (!this.soundEnabled)
        {
          this.soundEnabled = true;
          playMusic(0, -1);
        }
      }
      else
      {
        this.soundEnabled = false;
        stopAllMusic();
      }
      // While menuOpen is set, control leaves through state -20 on the current screen instead
      // of returning to the main menu.
      if (this.menuOpen)
      {
        GameCanvas.activeScreen.screenState = -20;
        return;
      }
      this.cursor = 3;
      changeState(this.screenState, (byte)1);
      break;
    case -7: 
      this.cursor = 3;
      changeState(this.screenState, (byte)1);
      break;
    case -3: 
    case -4: 
      this.cursor += 1;
      this.cursor = ((byte)(this.cursor % 2));
    }
  }
  
  /**
   * With menuOpen set, GameScreen2.menuLayer becomes 4 before state -20; otherwise the main menu
   * comes back with cursor 4 on the help entry.
   */
  public void keyHelp(int key)
  {
    switch (key)
    {
    case -7: 
    case -6: 
    case -5: 
      if (this.menuOpen)
      {
        GameScreen2.menuLayer = 4;
        GameCanvas.activeScreen.screenState = -20;
        return;
      }
      this.cursor = 4;
      changeState(this.screenState, (byte)1);
      break;
    case -3: 
      // Adding GameData.sizes[13] - 1 steps back without a negative result. GameData.sizes[13] must be above zero
      // or the modulo throws.
      this.cursor = ((byte)((this.cursor + (GameData.sizes[13] - 1)) % GameData.sizes[13]));
      break;
    case -4: 
      // For example, with 5 pages cursor 4 goes to 0 here, and by -3 cursor 0 goes to (0 + 4) % 5
      // = 4.
      this.cursor = ((byte)(++this.cursor % GameData.sizes[13]));
    }
  }
  
  /**
   * The cursor is left as it was, which is 5 when this page was entered from keyMain, so the about
   * entry stays selected.
   */
  private void keyAbout(int key)
  {
    switch (key)
    {
    case -6: 
    case -5: 
    case -7: 
      changeState(this.screenState, (byte)1);
    }
  }
  
  /**
   * -6 turns sound on and -7 turns it off, and both go on to the card animation in state -7; -3
   * and -4 flip cursor between 0 and 1, but the choice here reads only the key.
   */
  private void keySoundPrompt(int key)
  {
    switch (key)
    {
    case -6: 
      if (!this.soundEnabled)
      {
        this.soundEnabled = true;
        playMusic(14, 1);
      }
      changeState(this.screenState, (byte)-7);
      break;
    case -7: 
      this.soundEnabled = false;
      stopAllMusic();
      changeState(this.screenState, (byte)-7);
      break;
    case -3: 
    case -4: 
      this.cursor += 1;
      this.cursor = ((byte)(this.cursor % 2));
    }
  }
  
  /**
   * -7 goes on to state -8, where keyExit ends the game, while -6 backs out of the dialog.
   */
  public void keyExitConfirm(int key)
  {
    switch (key)
    {
    case -6: 
      // While menuOpen is set, the map screen becomes current with state -20 instead of going
      // back to the main menu.
      if (this.menuOpen)
      {
        GameCanvas.activeScreen = this.game.stage;
        GameCanvas.activeScreen.screenState = -20;
        return;
      }
      changeState(this.screenState, (byte)1);
      break;
    case -7: 
      changeState(this.screenState, (byte)-8);
    }
  }
  
  private void keyExit(int key)
  {
    switch (key)
    {
    case -6: 
    case -5: 
      // Both keys quit; only confirm also calls openWebsite.
      this.game.quitRequested = true;
      openWebsite();
      break;
    case -7: 
      this.game.quitRequested = true;
    }
  }
  
  /**
   * Any key leaves the intro for the main menu.
   */
  private void keyIntro(int key)
  {
    changeState(this.screenState, (byte)1);
  }
  
  /**
   * Logo 11 is centred in the top half and logo 0 sits at y 160, 5 pixels left of centre; for
   * example, an 80-pixel-wide logo 0 starts at x = 120 - 40 - 5 = 75.
   */
  private void drawTitleScreen()
  {
    int gap = 5;
    
    fillRect(0, 0, 0, 240, 320, 0);
    
    drawClippedImage(this.logoImagesBank[11], 120 - this.logoImagesBank[11].getWidth() / 2, (160 - this.logoImagesBank[11].getHeight()) / 2, this.logoImagesBank[11].getWidth(), this.logoImagesBank[11].getHeight(), 0, 0);
    
    int x = 120 - this.logoImagesBank[0].getWidth() / 2 - gap;
    drawClippedImage(this.logoImagesBank[0], x, 160, this.logoImagesBank[0].getWidth(), this.logoImagesBank[0].getHeight(), 0, 0);
  }
  
  private void drawCardTable()
  {
    int offsetY = 34;
    
    fillRect(0, 0, 0, 240, 320, 0);
    
    drawClippedImage(this.logoImagesBank[1], (240 - this.logoImagesBank[1].getWidth()) / 2, 0, this.logoImagesBank[1].getWidth(), this.logoImagesBank[1].getHeight(), 0, 0);
    for (int slot = 0; slot < 3; slot++) {
      if (this.cardTableSteps[cardTableStep][(slot * 2)] != -1)
      {
        int baseX = this.xOffsetsB[slot];
        // Kind 6 is always placed at column 0's x and kind 7 at column 2's, whichever slot holds
        // it; table rows 30 to 33 put kind 7 in slot 0 and kind 6 in slot 2, so the two appear
        // swapped.
        if (this.cardTableSteps[cardTableStep][(slot * 2)] == 6) {
          baseX = this.xOffsetsB[0];
        } else if (this.cardTableSteps[cardTableStep][(slot * 2)] == 7) {
          baseX = this.xOffsetsB[2];
        }
        // Kind 8 draws image 9 top-aligned at y 107 when y is yOffsetsC[0], image 8 centred at y
        // 134 for yOffsetsC[1] and image 10 top-aligned at y 106 for yOffsetsC[2]; with
        // yOffsetsC[3] that slot draws nothing in that frame.
        if (this.cardTableSteps[cardTableStep][(slot * 2)] == 8)
        {
          int[] xShift = { 0, -1, -1 };
          if (this.cardTableSteps[cardTableStep][(slot * 2 + 1)] == this.yOffsetsC[0]) {
            // xShift moves slots 1 and 2 one pixel left.
            this.graphics.drawImage(this.logoImagesBank[9], baseX + xShift[slot], 73 + offsetY, Graphics.HCENTER | Graphics.TOP);
          } else if (this.cardTableSteps[cardTableStep][(slot * 2 + 1)] == this.yOffsetsC[1]) {
            this.graphics.drawImage(this.logoImagesBank[this.cardTableSteps[cardTableStep][(slot * 2)]], baseX, 100 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
          } else if (this.cardTableSteps[cardTableStep][(slot * 2 + 1)] == this.yOffsetsC[2]) {
            this.graphics.drawImage(this.logoImagesBank[10], baseX + xShift[slot], 72 + offsetY, Graphics.HCENTER | Graphics.TOP);
          }
        }
        else
        {
          // For example, kind 5 with yOffsets[6] = 2 is centred at y = 2 + 100 + 34 = 136.
          this.graphics.drawImage(this.logoImagesBank[this.cardTableSteps[cardTableStep][(slot * 2)]], baseX, this.cardTableSteps[cardTableStep][(slot * 2 + 1)] + 100 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
    }
  }
  
  /**
   * The corner images come from logoImagesBank[13] and [14], which loadImages loads for state 14.
   */
  public void drawExitDialog()
  {
    fillRect(0, 0, 0, 240, 320, 0);
    
    this.game.drawTextBlock(new String[] { "确认退出" }, 0, 16777215, 13, 0, 214, 320, 17);
    
    drawClippedImage(this.logoImagesBank[13], 0, 320 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
    
    drawClippedImage(this.logoImagesBank[14], 240 - this.buttonWidth, 320 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
  }
  
  /**
   * Used in state 6: the title screen with logoImagesBank[12] aligned to the bottom-left corner.
   */
  public void drawPrompt()
  {
    drawTitleScreen();
    drawClippedImage(this.logoImagesBank[12], 0, 320 - this.logoImagesBank[12].getHeight(), this.logoImagesBank[12].getWidth(), this.logoImagesBank[12].getHeight(), 0, 0);
  }
  
  private void drawLogo(int logoX, int logoY)
  {
    fillRect(0, 0, 0, 240, 320, 0);
    drawClippedImage(this.logoImagesBank[0], logoX, logoY, this.logoImagesBank[0].getWidth(), this.logoImagesBank[0].getHeight(), 0, 0);
  }
  
  /**
   * Shows textTables[14][cursor], so that row needs entries 0 and 1 for the two sound choices.
   */
  private void drawOnOffLabel(int x, int y)
  {
    this.spriteRenderer.drawString(this.textTables[14][this.cursor], x, y, 2, 1, 0, 15319552);
  }
  
  private void drawArrow(int x, int y, int side)
  {
    // smallImages[0] holds two 9x9 frames side by side; a non-zero side takes the one at x = 9.
    if (side == 0) {
      drawClippedImage(this.smallImages[0], x, y, 9, 9, 0, 0);
    } else {
      drawClippedImage(this.smallImages[0], x, y, 9, 9, 9, 0);
    }
  }
  
  /**
   * Each call adds 1 to game.tick and draws three copies of smallImages[3] at y 270 that each
   * cycle over 442 pixels. Java's % keeps the sign, so before tick 202 the later copies sit far to
   * the left: at tick 0 they are at -202, -364 and -566, and at tick 300 at 98, -64 and -266.
   */
  private void drawScrollBackground()
  {
    this.game.tick += 1;
    
    drawClippedImage(this.smallImages[2], 0, 0, 240, 320, 0, 0);
    drawClippedImage(this.smallImages[3], this.game.tick % 442 - 202, 270, 240, 320, 0, 0);
    
    drawClippedImage(this.smallImages[3], (this.game.tick - 202) % 442 - 202 + 40, 270, 240, 320, 0, 0);
    
    drawClippedImage(this.smallImages[3], (this.game.tick - 404) % 442 - 202 + 40, 270, 240, 320, 0, 0);
  }
  
  private void drawLabel(int labelX, int labelY)
  {
    this.spriteRenderer.drawString(this.textTables[12][7], labelX, labelY, 2, 1, 0, 15319552);
  }
  
  /**
   * game.tick % 25 / 13 is 0 for remainders 0 to 12, so the label shows for 13 of every 25 calls
   * and is hidden for the other 12.
   */
  private void drawIntroScreen()
  {
    drawScrollBackground();
    if (this.game.tick % 25 / 13 == 0) {
      drawLabel(120, 277);
    }
  }
  
  /**
   * The entry strip is cut from smallImages[4] at source y 23 * cursor; for example, cursor 3
   * takes rows 69 to 91. Both arrows move by arrowOffsets[game.tick / 3 % 4] in opposite
   * directions, so the offset changes every 3 ticks and cycles over four entries.
   */
  private void drawMenu()
  {
    drawScrollBackground();
    drawClippedImage(this.smallImages[6], 47, 236, 146, 53, 0, 0);
    drawClippedImage(this.smallImages[4], 81, 250, 78, 23, 0, 23 * this.cursor);
    
    drawArrow(65 + this.arrowOffsets[(this.game.tick / 3 % 4)], 250, 0);
    drawArrow(165 - this.arrowOffsets[(this.game.tick / 3 % 4)], 250, 1);
  }
  
  private void drawWaiting() {
    drawScrollBackground();
  }
  
  /**
   * Arrow x positions 71 and 160 match those drawHelpPage gives when panelX is 32.
   */
  private void drawSoundSetting()
  {
    drawScrollBackground();
    
    drawFrameBox(16756480, 6697728, 3349018, 0, 255, 240, 20);
    
    drawOnOffLabel(120, 259);
    drawArrow(71 + this.arrowOffsets[(this.game.tick / 3 % 4)], 260, 0);
    drawArrow(160 - this.arrowOffsets[(this.game.tick / 3 % 4)], 260, 1);
  }
  
  /**
   * smallImages[5] holds 20x21 frames side by side; cursor 0 or 1 picks source x 0 or 20. This
   * method does not call drawScrollBackground, so it does not advance game.tick and with it the
   * arrow offset.
   */
  public void drawSoundChoice()
  {
    fillRect(0, 0, 0, 240, 320, 0);
    
    drawClippedImage(this.smallImages[5], 110, 135, 20, 21, 20 * this.cursor, 0);
    
    drawOnOffLabel(120, 167);
    drawArrow(71 + this.arrowOffsets[(this.game.tick / 3 % 4)], 169, 0);
    drawArrow(160 - this.arrowOffsets[(this.game.tick / 3 % 4)], 169, 1);
  }
  
  /**
   * With panelX 32 the arrows sit at 32 + 39 = 71 and 32 + 128 = 160 before arrowOffsets is
   * applied, while the frames and title bar are placed from originX and originY.
   */
  public void drawHelpPage(int panelX, int panelY)
  {
    drawPanelFrame(6697728, 175, 204, true);
    drawDoubleFrame(6697728, 6697728, this.originX, this.originY, 176, 204);
    drawDoubleFrame(3349018, 3349018, this.originX + 10, this.originY + 24, 154, 156);
    drawClippedImage(this.uiImages[32], this.originX + 1, this.originY, 175, 18, 0, 0);
    
    this.spriteRenderer.drawString(this.textTables[16][(this.cursor * 2)], this.originX + this.panelWidth / 2, this.originY + 4, 2, 1, 0, 8568873);
    
    drawArrow(panelX + 88 - 49 + this.arrowOffsets[(this.game.tick / 3 % 4)], this.originY + 5, 0);
    
    drawArrow(panelX + 88 + 40 - this.arrowOffsets[(this.game.tick / 3 % 4)], this.originY + 5, 1);
    
    drawWrappedText(panelX + 10 + 6, panelY + 20, 144, 153, this.cursor, 0, -1, 0, 16777215);
    
    drawImageEdges(this.uiImages[3], this.originX, this.originY + this.panelHeight - 12, 175, 12);
  }
  
  /**
   * Rows are 16 pixels apart and centred in a 110-pixel band below the title bar: with 3 rows,
   * (110 - 48) / 2 = 31, so row 0 is at originY + 24 + 31 + 2 + 12 = originY + 69. listX + 88
   * gives x 120 for listX 32.
   */
  private void drawAbout(int listX, int listY)
  {
    drawPanelFrame(6697728, 175, 204, true);
    drawDoubleFrame(6697728, 6697728, this.originX, this.originY, 176, 204);
    drawDoubleFrame(3349018, 3349018, this.originX + 10, this.originY + 24, 154, 156);
    drawClippedImage(this.uiImages[32], this.originX + 1, this.originY, 175, 18, 0, 0);
    
    int top = 24;
    for (int row = 0; row < this.textTables[15].length; row++)
    {
      this.spriteRenderer.drawString(this.textTables[15][row], listX + 88, this.originY + top + (110 - this.textTables[15].length * 16) / 2 + 2 + row * 16 + 12, 2, -1, 0, 16777215);
    }
    
    drawImageEdges(this.uiImages[3], this.originX, this.originY + this.panelHeight - 12, 175, 12);
  }
  
  // Reads the hero records from /bin/g.bin, then resets the new-game state.
  private void startNewGame()
  {
    // Every slot gets a new Hero, so nothing from a previous game survives, even in slots the file
    // does not fill.
    for (int i = 0; i < this.characters.length; i++) {
      this.characters[i] = new Hero();
    }
    // The reads below must follow the file layout exactly: a short hero count, one skipped short,
    // then per hero a skipped short and the fields in this order, ending with GameData.sizes[7] pairs of
    // shorts for the skill table.
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/g.bin"));
    try
    {
      short heroCount = stream.readShort();
      stream.readShort();
      // heroCount comes from the file; if it exceeds characters.length the index throws, the catch
      // below ends reading, and later slots keep the fresh Hero objects made above, while the
      // resets after the try still run.
      for (int i = 0; i < heroCount; i++)
      {
        stream.readShort();
        
        // heroIndex, imageId and spriteId all take the hero's index in the file.
        this.characters[i].spriteId = (this.characters[i].imageId = this.characters[i].heroIndex = (byte)i);
        this.characters[i].storedValue1 = stream.readShort();
        this.characters[i].storedValue2 = stream.readShort();
        this.characters[i].storedValue3 = stream.readShort();
        this.characters[i].storedValue4 = stream.readShort();
        this.characters[i].storedValue5 = stream.readShort();
        this.characters[i].level = stream.readByte();
        // hp and maxHp come from one int and mp and maxMp from one short, so heroes start full.
        this.characters[i].hp = (this.characters[i].maxHp = stream.readInt());
        this.characters[i].mp = (this.characters[i].maxMp = stream.readShort());
        this.characters[i].attack = stream.readShort();
        this.characters[i].defense = stream.readShort();
        this.characters[i].magic = stream.readShort();
        this.characters[i].magicDefense = stream.readShort();
        this.characters[i].agility = stream.readShort();
        this.characters[i].luck = stream.readShort();
        this.characters[i].weaponType = stream.readByte();
        this.characters[i].armorType = stream.readByte();
        this.characters[i].shieldType = stream.readByte();
        this.characters[i].charmType = stream.readByte();
        this.characters[i].defaultWeapon = stream.readShort();
        this.characters[i].defaultArmor = stream.readShort();
        this.characters[i].defaultShield = stream.readShort();
        this.characters[i].defaultCharm = stream.readShort();
        this.characters[i].weaponId = stream.readShort();
        this.characters[i].armorId = stream.readShort();
        this.characters[i].shieldId = stream.readShort();
        this.characters[i].charmId = stream.readShort();
        // A negative equipment id falls back to the default one
        if (this.characters[i].weaponId < 0) {
          this.characters[i].weaponId = this.characters[i].defaultWeapon;
        }
        this.characters[i].weapon = new Item();
        this.characters[i].weapon.init(this.characters[i].weaponId);
        if (this.characters[i].armorId < 0) {
          this.characters[i].armorId = this.characters[i].defaultArmor;
        }
        this.characters[i].armor = new Item();
        this.characters[i].armor.init(this.characters[i].armorId);
        if (this.characters[i].shieldId < 0) {
          this.characters[i].shieldId = this.characters[i].defaultShield;
        }
        this.characters[i].shield = new Item();
        this.characters[i].shield.init(this.characters[i].shieldId);
        if (this.characters[i].charmId < 0) {
          this.characters[i].charmId = this.characters[i].defaultCharm;
        }
        this.characters[i].charm = new Item();
        this.characters[i].charm.init(this.characters[i].charmId);
        
        // levelTable is sized from GameData.sizes[7], not from the file, so the file must hold
        // exactly that many pairs per hero for the next hero's fields to line up.
        this.characters[i].levelIndex = stream.readByte();
        this.characters[i].levelTable = new short[GameData.sizes[7]][2];
        for (int j = 0; j < this.characters[i].levelTable.length; j++) {
          for (int k = 0; k < this.characters[i].levelTable[j].length; k++) {
            this.characters[i].levelTable[j][k] = stream.readShort();
          }
        }
      }
      stream.close();
      stream = null;
    }
    catch (Exception e)
    {
      stream = null;
    }
    finally
    {
      stream = null;
    }
    // Order matters: initHeroes sets activeCharacter, which resetFlags reads.
    initHeroes();
    onLoadComplete();
    resetFlags();
    resetEvents();
  }
  
  private void initHeroes()
  {
    for (int i = 0; i < this.characters.length; i++)
    {
      this.characters[i].equipAll(this.characters[i].weapon, this.characters[i].armor, this.characters[i].shield, this.characters[i].charm);
      
      this.characters[i].exp = 0;
      // For example, hero 0 at level 3 needs 100 + 60 = 160, another hero at level 3 needs 110 +
      // 60 = 170, and any hero at level 1 or below needs 50.
      if (this.characters[i].heroIndex == 0) {
        this.characters[i].nextExp = (this.characters[i].level > 1 ? 100 + 20 * this.characters[i].level : 50);
      } else {
        this.characters[i].nextExp = (this.characters[i].level > 1 ? 110 + 20 * this.characters[i].level : 50);
      }
    }
    // activeCharacter is characters[0].heroIndex, which the file loop sets to 0. partySize and
    // formation are incremented rather than assigned, so they count on from their values before
    // this call.
    this.partyOrder[0] = (this.activeCharacter = this.characters[0].heroIndex);
    this.characters[this.partyOrder[0]].joined = true;
    this.partySize += 1;
    this.formation += 1;
  }
  
  private void onLoadComplete() {}
  
  private void resetEvents()
  {
    // Every event is reset first; only those listed in GameData.startEvents are enabled
    // again below.
    for (int i = 0; i < this.game.stage.events.length; i++) {
      this.game.stage.events[i].count = 0;
      this.game.stage.events[i].triggered = 0;
    }
    // Clearing both lists and setting pendingTrigger to -1 leaves no event queued from a previous
    // game.
    this.game.stage.activeEvents.removeAllElements();
    this.game.stage.eventTriggers.removeAllElements();
    this.game.stage.pendingTrigger = -1;
    
    for (int i = 0; i < GameScreen2.actors.length; i++) {
      // Fresh actors are made before the loop below, so only events with an actor of 0 or
      // more get an initialised actor. The stored pose is passed less 1.
      GameScreen2.actors[i] = new Actor();
    }
    // Each entry of GameData.startEvents is an Integer event id that must index stage.events;
    // activateEvent runs before the event's actor is assigned.
    for (int i = 0; i < GameData.startEvents.size(); i++)
    {
      int eventId = ((Integer)GameData.startEvents.elementAt(i)).intValue();
      this.game.stage.activateEvent(eventId);
      if (this.game.stage.events[eventId].actor >= 0) {
        GameScreen2.actors[this.game.stage.events[eventId].actor].assign(this.game.stage.events[eventId].mapId, (short)eventId, (byte)(this.game.stage.events[eventId].state - 1));
      }
    }
  }
  
  /**
   * Needs activeCharacter set by initHeroes. Every actorShown and flagsB entry starts true, and
   * every script variable starts at -2.
   */
  private void resetFlags()
  {
    this.characters[this.activeCharacter].active = true;
    for (int i = 0; i < ScriptVars.actorShown.length; i++) {
      ScriptVars.actorShown[i] = true;
    }
    for (int i = 0; i < ScriptVars.flagsB.length; i++) {
      ScriptVars.flagsB[i] = true;
    }
    for (int i = 0; i < ScriptVars.variables.length; i++) {
      for (int j = 0; j < ScriptVars.variables[i].length; j++) {
        ScriptVars.variables[i][j] = -2;
      }
    }
  }
}
