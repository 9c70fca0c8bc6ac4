/*
 * Runs the game's online requests on background threads and reports their outcome through two
 * shared flags. Each request method records its inputs in shared fields (requestType, requestArg,
 * requestKey, extraFields, maxEntries, contentData, downloadUrl), clears dataReady and failed, and
 * starts a new thread whose run() branches on requestType and ends in an on* handler that sets the
 * flags. Callers then poll isAwaitingResult and isTimedOut against game.screenTime.
 * readAppProperties has to run first, because it sets the community mode and the score and board
 * permissions from the application properties. The nickname is kept in the fixed 15-character
 * game.profile.nameChars, and board results go into ten-slot arrays made by allocateBoard.
 */
package com.ixtatec.fastfurious63d;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class OnlineRequest implements Runnable
{
  GameCanvas game;
  
  /**
   * Chooses the branch of run(): 0 login, 1 score post, 2 highscore, 3 board page, 4 recommended
   * games, 5 user stats, 6 nickname, 7 upload, 8 download. It is volatile because callers write it
   * and the request thread reads it.
   */
  volatile int requestType;
  
  /**
   * Set by the result handlers. Together with failed it gives the polling state: neither set means
   * still waiting.
   */
  volatile boolean dataReady;
  
  /**
   * Its meaning depends on requestType: the first row for a board page, the score for a post, or
   * the table for a highscore request.
   */
  volatile int requestArg;
  
  /**
   * Set only from bit 0x1 of UNITYDEPLOYED in readAppProperties.
   */
  boolean canPostScores;
  
  /**
   * Set only from bit 0x2 of UNITYDEPLOYED in readAppProperties.
   */
  boolean canLoadBoards;
  
  /**
   * Rows per board page. run() fills exactly this many slots of each board array.
   */
  int maxEntries;
  
  boolean operatorMode;
  
  /**
   * Once true, most request methods return early and the result handlers ignore results. Nothing
   * in this class sets it back to false.
   */
  boolean disabled;
  
  boolean hasNickname;
  
  boolean scorePending;
  
  /**
   * Rows filled by the last board load, capped at maxEntries. It is zeroed when a load fails.
   */
  int boardRowCount;
  
  int playerRank;
  
  boolean highscorePending = false;
  
  /**
   * Turned false only when the nickname lookup in loadNickname returns -40.
   */
  boolean nameFound;
  
  boolean failed;
  
  /**
   * The game.screenTime value when the latest request began, read by isTimedOut.
   */
  int timestamp = 0;
  
  /**
   * The comma-joined, converted game list from the last recommendation reply. It is null when the
   * server returned an empty list.
   */
  String recommendedGames = new String();
  
  /**
   * Login password, kept only in SPR and CNG modes.
   */
  String secret = null;
  
  /**
   * The three mode strings are compared case-sensitively with the OPERATORCOMMUNITY property in
   * setCommunity.
   */
  static String modeIpc = "IPC";
  
  static String modeSpr = "SPR";
  
  static String modeCng = "CNG";
  
  /**
   * Text chosen by buildStatusText from game.gameText for a highscore result.
   */
  String statusText = new String();
  
  /**
   * The converted reply of the last score post, kept even when the post failed.
   */
  String replyText = new String();
  
  /**
   * Makes syncNickname do its work only once per instance.
   */
  boolean nicknameChecked = false;
  
  String[] ghostDataKeys = null;
  
  String[] leaderboardKeys = null;
  
  /**
   * The four board arrays have 10 slots each while boardAllocated is true, and are null otherwise.
   */
  int[] boardRanks = null;
  
  long[] boardScores = null;
  
  String[] boardNames = null;
  
  /**
   * Besides holding per-row board data, slots 0 and 1 carry the extra value for score posts and
   * the metadata pair for uploads.
   */
  String[] extraFields = null;
  
  /**
   * Input URL for a download (type 8). An upload also overwrites it with the trimmed reply text.
   */
  String downloadUrl = null;
  
  int capacity = 0;
  
  /**
   * Holds the payload to upload, or the bytes of the last successful download, until
   * clearContentData drops it.
   */
  byte[] contentData;
  
  int uploadedTime = 0;
  
  int uploadedCar = 0;
  
  String ghostKey = null;
  
  String requestKey = null;
  
  String nickname = null;
  
  /**
   * 1 IPC, 2 SPR, 3 CNG, -99 unrecognised, and 0 before readAppProperties has run.
   */
  int communityCode = 0;
  
  boolean boardAllocated = false;
  
  public OnlineRequest(GameCanvas game)
  {
    // The key arrays are filled at construction, so they are never null afterwards.
    this.game = game;
    initGhostKeys();
  }
  
  /**
   * Maps language index 0 to 4 to a two-letter code. Any index outside 1 to 4 falls through to
   * "en".
   */
  final void setLanguage(int language)
  {
    String code = "";
    switch (language)
    {
    case 1: 
      code = "fr";
      break;
    case 2: 
      code = "it";
      break;
    case 3: 
      code = "de";
      break;
    case 4: 
      code = "es";
      break;
    case 0: 
    default: 
      code = "en";
    }
    unity.d.a(GameCanvas.midlet, code);
  }
  
  /**
   * Same as disable, but also drops operator mode.
   */
  private void disableOnline()
  {
    disable();
    operatorMode = false;
  }
  
  // Maps the operator community property to a mode code (1 IPC, 2 SPR, 3 CNG, -99 unknown).
  private void setCommunity(String community)
  {
    // A null community leaves the previous code unchanged. Because the comparison is
    // case-sensitive, "ipc" gives -99.
    if (community != null) {
      if (community.equals(modeSpr)) {
        communityCode = 2;
      } else if (community.equals(modeCng)) {
        communityCode = 3;
      } else if (community.equals(modeIpc)) {
        communityCode = 1;
      } else {
        communityCode = -99;
      }
    }
  }
  
  /**
   * Builds nine keys of each kind with 1-based suffixes, so index 0 holds "GHOSTDATAS1" and index
   * 8 holds "LEADERBOARDS9".
   */
  private void initGhostKeys()
  {
    ghostDataKeys = new String[9];
    leaderboardKeys = new String[9];
    for (int i = 0; i < 9; i++)
    {
      ghostDataKeys[i] = ("GHOSTDATAS" + (i + 1));
      leaderboardKeys[i] = ("LEADERBOARDS" + (i + 1));
    }
  }
  
  /**
   * Ends a caller's wait: with failed true and dataReady false, isAwaitingResult returns false.
   */
  final void markFailed()
  {
    failed = true;
    dataReady = false;
  }
  
  /**
   * name must be non-null, because it is the receiver of equals.
   */
  final boolean isNickname(String name)
  {
    return name.equals(nickname);
  }
  
  /**
   * Returns true at once, with no request, when a nickname is already known. In SPR and CNG modes
   * a null password refuses the login. A true result only means the thread started; the outcome
   * comes later from run() case 0.
   */
  final boolean login(String name, String password)
  {
    if (disabled) {
      return false;
    }
    if (hasNickname) {
      return true;
    }
    failed = false;
    dataReady = false;
    if ((communityCode == 2) || (communityCode == 3)) {
      if (password == null) {
        return false;
      }
      // The password is stored before the name is checked, so a later null name still leaves
      // secret replaced.
      secret = new String(password);
    }
    if (name == null) {
      return false;
    }
    nickname = new String(name);
    try
    {
      requestType = 0;
      new Thread(this).start();
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Rebuilds the nickname from the saved profile characters, or asks the server when none are
   * saved. Any server lookup blocks the calling thread.
   */
  final void loadSavedName()
  {
    if (disabled) {
      return;
    }
    new String(game.profile.nameChars);
    boolean hasSavedChars = false;
    // Set true before the lookup, so only a -40 reply inside loadNickname can turn it false.
    nameFound = true;
    for (int i = 0; i < 15; i++) {
      if (game.profile.nameChars[i] != 0)
      {
        hasSavedChars = true;
        break;
      }
    }
    if (!hasSavedChars)
    {
      hasNickname = false;
      dataReady = false;
      nickname = loadNickname();
      // A null lookup result, from an exception or an unexpected code, leaves hasNickname false.
      hasNickname = ((nickname != null) && (nickname != ""));
    }
    else
    {
      nickname = new String();
      // Zero characters are skipped wherever they sit. For example, saved characters A, B, 0, C
      // give "ABC".
      for (int i = 0; i < 15; i++) {
        if (game.profile.nameChars[i] != 0) {
          nickname += game.profile.nameChars[i];
        }
      }
      hasNickname = true;
    }
  }
  
  /**
   * Also forgets the nickname, so login and loadSavedName stop early from then on.
   */
  final void disable()
  {
    hasNickname = false;
    disabled = true;
  }
  
  /**
   * Does nothing unless allocateBoard ran. The loops assume the fixed 10 slots.
   */
  final void clearBoard()
  {
    if (!boardAllocated) {
      return;
    }
    if (boardNames != null)
    {
      for (int i = 0; i < 10; i++) {
        boardNames[i] = null;
      }
      boardNames = null;
    }
    // capacity follows the slot count: 10 while allocated, 0 after clearing.
    capacity = 0;
    if (boardRanks != null) {
      boardRanks = null;
    }
    if (boardScores != null) {
      boardScores = null;
    }
    if (extraFields != null)
    {
      for (int i = 0; i < 10; i++) {
        extraFields[i] = null;
      }
      extraFields = null;
    }
    boardAllocated = false;
  }
  
  /**
   * Does nothing if the arrays already exist. Otherwise it makes ten slots per array, with every
   * name and extra field starting as an empty string.
   */
  private void allocateBoard()
  {
    if (boardAllocated) {
      return;
    }
    boardRanks = new int[10];
    boardScores = new long[10];
    boardNames = new String[10];
    extraFields = new String[10];
    for (int i = 0; i < 10; i++)
    {
      boardNames[i] = new String();
      extraFields[i] = new String();
    }
    capacity = 10;
    boardAllocated = true;
  }
  
  /**
   * Loads the first page, from row 0, of the default board, which is passed as a null key.
   */
  final boolean loadBoard(boolean flag)
  {
    return loadBoardFor(flag, null);
  }
  
  final boolean loadBoardFor(boolean flag, String board)
  {
    return loadBoardPage(flag, board, 0);
  }
  
  /**
   * Board-row arrays are released first, so a disabled call leaves none allocated. A refused call
   * sets failed so the polling loop sees the refusal.
   */
  final boolean loadBoardPage(boolean flag, String board, int offset)
  {
    clearBoard();
    if (disabled) {
      return false;
    }
    allocateBoard();
    // The timeout clock starts only after the disabled check, so a disabled call records no time.
    recordTimestamp();
    dataReady = false;
    failed = false;
    // Refused when UNITYDEPLOYED lacked bit 0x2.
    if (!canLoadBoards)
    {
      dataReady = false;
      failed = true;
      return false;
    }
    requestType = 3;
    // The first row to fetch travels to run() in requestArg.
    requestArg = offset;
    // This must not exceed the 10 slots made by allocateBoard, because run() writes exactly
    // maxEntries entries into each board-row array.
    maxEntries = 10;
    requestKey = board;
    startThread();
    return true;
  }
  
  /**
   * The result arrives in recommendedGames through onRecommendResult.
   */
  final boolean requestRecommended()
  {
    recordTimestamp();
    if (disabled) {
      return false;
    }
    failed = false;
    dataReady = false;
    requestType = 4;
    startThread();
    return true;
  }
  
  /**
   * requestArg is zeroed, although the stats branch of run() does not read it.
   */
  final void requestUserStats()
  {
    recordTimestamp();
    if (disabled) {
      return;
    }
    requestArg = 0;
    requestType = 5;
    dataReady = false;
    failed = false;
    startThread();
  }
  
  /**
   * extraFields[0] and [1] carry one metadata key/value pair into run(). allocateBoard guarantees
   * the array exists.
   */
  final void uploadContent(String category, byte[] data, String key, String value)
  {
    dataReady = false;
    failed = false;
    requestType = 7;
    if (disabled) {
      return;
    }
    allocateBoard();
    requestKey = category;
    // The array is held by reference, not copied, until the upload thread reads it.
    contentData = data;
    extraFields[0] = key;
    extraFields[1] = value;
    startThread();
  }
  
  /**
   * There is no disabled check here, but startThread skips the thread when disabled. A null url
   * throws on the calling thread when the String is copied.
   */
  final void fetchDownload(String url)
  {
    requestType = 8;
    failed = false;
    dataReady = false;
    downloadUrl = new String(url).trim();
    startThread();
  }
  
  /**
   * Posts to the default board (null key) with no extra value.
   */
  final boolean submitScore(int score)
  {
    return submitScoreData(score, null, null);
  }
  
  /**
   * The score travels to run() in requestArg. Returns false without a thread when UNITYDEPLOYED did
   * not allow posting.
   */
  final boolean submitScoreData(int score, String board, String extra)
  {
    // Allocated before the disabled check, so extraFields[0] exists for the assignment below.
    allocateBoard();
    recordTimestamp();
    if (disabled) {
      return false;
    }
    dataReady = false;
    failed = false;
    if (!canPostScores) {
      return false;
    }
    requestArg = score;
    requestType = 1;
    requestKey = board;
    extraFields[0] = extra;
    startThread();
    return true;
  }
  
  /**
   * Only one highscore request may be outstanding. requestArg is also the value the result is
   * checked against.
   */
  final boolean requestHighscore(int table)
  {
    recordTimestamp();
    if (disabled) {
      return false;
    }
    if (highscorePending) {
      return false;
    }
    // Cleared in run() once the call returns or throws, and again in buildStatusText.
    highscorePending = true;
    failed = false;
    dataReady = false;
    requestArg = table;
    requestType = 2;
    startThread();
    return true;
  }
  
  final void saveName()
  {
    if (disabled) {
      return;
    }
    // nickname must already be set; a null nickname throws here.
    char[] chars = nickname.toCharArray();
    // At most 15 characters are stored, and longer names are cut. The slots after a shorter name
    // are zeroed, so no character of an earlier name is left.
    for (int i = 0; i < 15; i++) {
      game.profile.nameChars[i] = ((i < chars.length) ? chars[i] : '\000');
    }
    game.profile.save();
  }
  
  /**
   * Each call starts a new thread over the shared request fields; nothing here waits for an
   * earlier thread to finish.
   */
  private void startThread()
  {
    if (disabled) {
      return;
    }
    try
    {
      new Thread(this).start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Mode checks compare communityCode with 2 for SPR, 1 for IPC and 3 for CNG.
   */
  final boolean isSprMode()
  {
    if (communityCode == 2) {
      return true;
    }
    return false;
  }
  
  private boolean isIpcMode()
  {
    if (communityCode == 1) {
      return true;
    }
    return false;
  }
  
  final boolean isCngMode()
  {
    if (communityCode == 3) {
      return true;
    }
    return false;
  }
  
  /**
   * False as soon as either flag is set. For example, a failed upload sets both dataReady and
   * failed, so waiting ends.
   */
  final boolean isAwaitingResult()
  {
    if ((!dataReady) && (!failed)) {
      return true;
    }
    return false;
  }
  
  /**
   * game.screenTime serves as the request clock. Successful board and stats loads reset it to 0.
   */
  private int recordTimestamp()
  {
    return timestamp = game.screenTime;
  }
  
  /**
   * True once more than 20000 of game.screenTime have passed since recordTimestamp without dataReady.
   */
  final boolean isTimedOut()
  {
    if ((!dataReady) && (game.screenTime - timestamp > 20000)) {
      return true;
    }
    return false;
  }
  
  /**
   * Fits text into the pixel span right - left using bodyFont. When the text is too wide,
   * characters are dropped from the end until the text plus "..." fits. For example, with a span
   * of 50 and "..." measuring 9, the text is cut to width 41 or less.
   */
  final String truncateText(String text, int left, int right)
  {
    String result = text;
    int length = result.length();
    int width = game.bodyFont.measureWidth(result, 0, length);
    int ellipsisWidth = game.bodyFont.measureWidth("...", 0, 3);
    new String(text);
    if (width > right - left)
    {
      while (width + ellipsisWidth > right - left)
      {
        result = result.substring(0, length - 1);
        length = result.length();
        width = game.bodyFont.measureWidth(result, 0, length);
      }
      return result + "...";
    }
    return result;
  }
  
  /**
   * Ignored once disabled. Failure zeroes boardRowCount so no rows from the last load count as
   * loaded.
   */
  private void onBoardLoaded(boolean success)
  {
    if (disabled) {
      return;
    }
    if (success)
    {
      dataReady = true;
      game.screenTime = 0;
    }
    else
    {
      failed = true;
      boardRowCount = 0;
      dataReady = false;
    }
  }
  
  /**
   * Always sets dataReady, so a failed upload or download shows as both flags true. Unlike the
   * other handlers, it is not skipped when disabled.
   */
  private void onContentResult(boolean success)
  {
    failed = (!success);
    dataReady = true;
  }
  
  /**
   * A null name only clears hasNickname. Otherwise the name is converted, made the nickname,
   * copied into up to 15 profile characters with zero padding, and saved.
   */
  private void setNickname(String name)
  {
    if (name == null)
    {
      hasNickname = false;
      return;
    }
    hasNickname = true;
    name = game.convertText(name);
    if (name != nickname)
    {
      nickname = name;
      for (int i = 0; i < 15; i++) {
        game.profile.nameChars[i] = ((i < nickname.length()) ? nickname.charAt(i) : '\000');
      }
      game.profile.save();
    }
  }
  
  /**
   * There are three outcomes. An error is failed and not ready. Text is ready, with the converted
   * text in recommendedGames. Null text is both ready and failed, with recommendedGames null; run()
   * passes null when the game list is empty.
   */
  private void onRecommendResult(boolean error, String text)
  {
    if (disabled) {
      return;
    }
    if (error)
    {
      dataReady = false;
      failed = true;
    }
    else if (text != null)
    {
      dataReady = true;
      recommendedGames = game.convertText(text);
    }
    else
    {
      failed = true;
      recommendedGames = null;
      dataReady = true;
    }
  }
  
  /**
   * An error sets only failed. Otherwise dataReady is set, and a full load also resets
   * game.screenTime.
   */
  private void onStatsLoaded(boolean loaded, boolean error)
  {
    if (disabled) {
      return;
    }
    if (error) {
      failed = true;
    } else if (loaded) {
      dataReady = true;
      game.screenTime = 0;
    } else {
      dataReady = true;
    }
  }
  
  /**
   * The result must equal requestArg, or the request fails. highscorePending is cleared before that
   * check, so a new highscore request can start after either outcome.
   */
  private void buildStatusText(int result)
  {
    if (disabled) {
      return;
    }
    highscorePending = false;
    if (result != requestArg)
    {
      failed = true;
      return;
    }
    String text = new String("");
    GameText texts = game.gameText;
    // IPC maps results 1 to 5 to strings 316 to 320. Other modes map 1 to 10 to strings 355 to
    // 364, so result 3 in SPR gives strings[357]. Other values leave the text empty but still mark
    // the result ready.
    if (communityCode == 1) {
      switch (result)
      {
      case 1: 
        text = text + texts.strings[316];
        break;
      case 2: 
        text = text + texts.strings[317];
        break;
      case 3: 
        text = text + texts.strings[318];
        break;
      case 4: 
        text = text + texts.strings[319];
        break;
      case 5: 
        text = text + texts.strings[320];
      }
    } else {
      switch (result)
      {
      case 1: 
        text = text + texts.strings[355];
        break;
      case 2: 
        text = text + texts.strings[356];
        break;
      case 3: 
        text = text + texts.strings[357];
        break;
      case 4: 
        text = text + texts.strings[358];
        break;
      case 5: 
        text = text + texts.strings[359];
        break;
      case 6: 
        text = text + texts.strings[360];
        break;
      case 7: 
        text = text + texts.strings[361];
        break;
      case 8: 
        text = text + texts.strings[362];
        break;
      case 9: 
        text = text + texts.strings[363];
        break;
      case 10: 
        text = text + texts.strings[364];
      }
    }
    dataReady = true;
    statusText = text;
  }
  
  /**
   * A negative result sets cachedHighscoreFlag to 1, so retryCachedHighscore posts the score
   * again at the start of the next request. If a cached score was pending and this result is not
   * negative, the flag is cleared and the reply is not laid out.
   */
  private void onScoreResult(int result, String reply)
  {
    if (disabled) {
      return;
    }
    // The reply is converted and stored before the result is checked, so replyText updates even on
    // failure.
    if (reply != null)
    {
      reply = game.convertText(reply);
      replyText = reply;
    }
    if (result < 0)
    {
      failed = true;
      dataReady = false;
      game.profile.cachedHighscoreFlag = 1;
      game.profile.save();
      return;
    }
    dataReady = true;
    if (game.profile.cachedHighscoreFlag == 1)
    {
      game.profile.cachedHighscoreFlag = 0;
      game.profile.save();
    }
    else
    {
      // Counts how many lines the reply wraps to in bodyFont for the message box, then resets
      // scrolling with 11 lines visible.
      game.messageLineCount = game.bodyFont.countWrappedLines(reply, 0, reply.length(), GameCanvas.screenWidth - 5, (GameCanvas.screenHeight >> 1) + 15, 1, 0);
      game.messageScroll = 0;
      game.messageVisibleLines = 11;
    }
  }
  
  final void clearContentData()
  {
    if (contentData != null)
    {
      contentData = null;
    }
  }
  
  /**
   * OPERATORCOMMUNITY must be IPC, SPR or CNG, or online is disabled. UNITYDEPLOYED is read as bit
   * flags: bit 0x1 allows posting scores and bit 0x2 allows loading boards. For example, "3"
   * enables both and "2" only boards. A missing value or UNITYDEMOMODE "Y" disables online.
   */
  public final void readAppProperties()
  {
    System.out.println("yyyyyyyyyyyyyyyyyyyyy");
    String deployed = GameCanvas.midlet.getAppProperty("UNITYDEPLOYED");
    boolean demoMode = false;
    if ((GameCanvas.midlet.getAppProperty("UNITYDEMOMODE") != null) && (GameCanvas.midlet.getAppProperty("UNITYDEMOMODE").equals("Y"))) {
      demoMode = true;
    }
    if (GameCanvas.midlet.getAppProperty("OPERATORCOMMUNITY") != null)
    {
      setCommunity(GameCanvas.midlet.getAppProperty("OPERATORCOMMUNITY"));
      if ((isCngMode()) || (isIpcMode()) || (isSprMode()))
      {
        operatorMode = true;
        unity.d.a(GameCanvas.midlet, "en");
      }
      else
      {
        disable();
        operatorMode = false;
      }
    }
    else
    {
      disableOnline();
    }
    // With a numeric value, both flags are cleared and then set from the bits. A value that is not
    // a number only clears operatorMode, because the exception comes before the flags are reset,
    // so they keep their earlier values. UNITYDEPLOYED never clears disabled when
    // OPERATORCOMMUNITY has already set it.
    if ((deployed != null) && (!demoMode)) {
      try
      {
        System.out.println("e");
        int flags = Integer.parseInt(deployed);
        canPostScores = false;
        canLoadBoards = false;
        if ((flags & 0x1) > 0) {
          canPostScores = true;
        }
        if ((flags & 0x2) > 0) {
          canLoadBoards = true;
        }
      }
      catch (NumberFormatException e)
      {
        operatorMode = false;
      }
    } else {
      disableOnline();
    }
  }
  
  public final void run()
  {
    // An exception escaping any branch is printed and swallowed, leaving both flags unset for that
    // request, so a caller sees it only through isTimedOut.
    try
    {
      int result = 0;
      // The type is read before the cached score retry, which can block while a later request
      // sets requestType again.
      int type = requestType;
      retryCachedHighscore();
      switch (type)
      {
      case 0: 
        String name = nickname;
        String password = secret;
        StringBuffer loginBuffer = new StringBuffer();
        String trimmedName;
        String loginPassword;
        // SPR and CNG send the stored password and other modes send null. The name is trimmed in
        // every mode.
        if ((isSprMode()) || (isCngMode()))
        {
          trimmedName = name.trim();
          loginPassword = password;
        }
        else
        {
          trimmedName = name.trim();
          loginPassword = null;
        }
        result = unity.a.a(trimmedName, loginPassword, loginBuffer);
        loginBuffer.toString();
        // A positive result adopts the trimmed name. The buffer text is shown in both cases, with
        // the second showMessage argument true on failure.
        if (result > 0)
        {
          game.showMessage(loginBuffer.toString(), false);
          nickname = trimmedName;
          hasNickname = true;
        }
        else
        {
          String errorText = new String(loginBuffer.toString());
          game.showMessage(errorText, true);
        }
        break;
      case 1: 
        StringBuffer scoreBuffer = new StringBuffer();
        // Passes the score, board key and extraFields[0], and hands the buffer text on to
        // onScoreResult.
        result = unity.a.a(requestArg, requestKey, extraFields[0], scoreBuffer);
        onScoreResult(result, scoreBuffer.toString());
        break;
      case 2: 
        try
        {
          result = unity.a.a(requestArg, null);
        }
        finally
        {
          // Cleared whether the call returns or throws, even when online was disabled meanwhile.
          highscorePending = false;
        }
        // buildStatusText fails the request unless the result equals requestArg.
        buildStatusText(result);
        break;
      case 3: 
        // Runs the one-time nickname sync before the board call, on the same thread.
        syncNickname();
        dataReady = false;
        // A null stream marks the load as failed.
        DataInputStream ghostStream = unity.a.a(requestArg, maxEntries, requestKey);
        int loadFailed = 0;
        if (ghostStream != null)
        {
          unity.c board = new unity.c();
          int count = board.a(ghostStream);
          // A non-negative parse result is replaced by board.c, capped at maxEntries. For example,
          // 25 rows with maxEntries 10 give boardRowCount 10. A negative parse result counts as
          // zero rows but still reports success.
          if (count > -1)
          {
            count = board.c;
            if (count > maxEntries) {
              count = maxEntries;
            }
          }
          else
          {
            count = 0;
          }
          boardRowCount = count;
          playerRank = board.a;
          // Slots past count are blanked: name null, score 0 and rank entry + 1. With count 3,
          // slots 3 to 9 get ranks 4 to 10. extraFields of those slots keep their earlier values.
          for (int entry = 0; entry < maxEntries; entry++) {
            if (entry < count)
            {
              boardRanks[entry] = board.f[entry];
              boardScores[entry] = board.e[entry];
              boardNames[entry] = board.d[entry];
              extraFields[entry] = board.g[entry];
            }
            else
            {
              boardNames[entry] = null;
              boardScores[entry] = 0L;
              boardRanks[entry] = (entry + 1);
            }
          }
        }
        else
        {
          loadFailed = 1;
        }
        if (loadFailed < 1) {
          onBoardLoaded(true);
        } else {
          onBoardLoaded(false);
        }
        break;
      case 7: 
        Hashtable metadata = new Hashtable();
        // Hashtable rejects null keys and values, so both extraFields[0] and [1] must be non-null,
        // or the exception ends the request unreported.
        metadata.put(extraFields[0], extraFields[1]);
        StringBuffer uploadBuffer = new StringBuffer();
        result = unity.a.a(requestKey, "Upload Test", "This is a test", 0, metadata, contentData, uploadBuffer);
        downloadUrl = uploadBuffer.toString().trim();
        // A non-positive code fails, so the caller never reads downloadUrl as a content id.
        onContentResult(result > 0);
        if (result > 0) {
          System.out.println("omfg content uploaded!!");
        } else {
          String failureText = "Upload failed for some reason.";
          // Codes -50 to -54 only choose the logged text. Any other non-positive code logs the
          // generic message.
          if (result == -50) {
            failureText = "Upload failed due to unknown internal server error.";
          } else if (result == -51) {
            failureText = "Upload data size is larger than the limit configured on the server.";
          } else if (result == -52) {
            failureText = "Content was rejected as a result of whatever rules have been configured for accepting content e.g. max uploads per user. Note nothing is wrong with the upload itself.";
          } else if (result == -53) {
            failureText = "The category specified for upload was not found on the server.";
          } else if (result == -54) {
            failureText = "Content metadata is missing a key-value pair expected by the server.";
          }
          System.out.println("result: " + result + "..msg: " + failureText);
        }
        break;
      case 8: 
        unity.b download = new unity.b();
        DataInputStream downloadStream;
        if ((downloadStream = unity.a.a(downloadUrl)) != null)
        {
          DataInputStream contentStream;
          // Bytes are read only when the second stream is non-null and download.a is positive, and
          // download.a is then the byte count passed to readBytes.
          if (((contentStream = download.a(downloadStream)) != null) && (download.a > 0))
          {
            // If the stream ends before that count, readBytes throws, and no result is reported.
            contentData = readBytes(contentStream, download.a);
            onContentResult(true);
          }
          else
          {
            onContentResult(false);
          }
        }
        else
        {
          onContentResult(false);
        }
        break;
      case 4: 
        HttpConnection recommendConnection = null;
        DataInputStream recommendInput = null;
        DataOutputStream recommendOutput = null;
        try
        {
          recommendConnection = unity.d.a();
          (recommendOutput = unity.d.a(recommendConnection, 1)).writeUTF("M7RecommendGame");
          if ((result = (recommendInput = unity.d.a(recommendConnection)).readInt()) > 0)
          {
            int gameCount = recommendInput.readInt();
            String games = new String();
            for (int index = 0; index < gameCount; index++)
            {
              // Names are joined with commas, so three names A, B, C give "A,B,C".
              games += recommendInput.readUTF();
              if (index + 1 < gameCount) {
                games += ",";
              }
            }
            // An empty list is passed as null text, which onRecommendResult treats as ready and
            // failed.
            if (gameCount == 0) {
              onRecommendResult(false, null);
            } else {
              onRecommendResult(false, games);
            }
          }
          else
          {
            onRecommendResult(true, null);
          }
        }
        catch (Exception e) {
          onRecommendResult(true, null);
        }
        finally
        {
          // Closes the streams and the connection on every path, including after an exception.
          closeQuietly(recommendConnection, recommendOutput, recommendInput);
        }
        break;
      case 5: 
        HttpConnection statsConnection = null;
        DataInputStream statsInput = null;
        DataOutputStream statsOutput = null;
        try
        {
          statsConnection = unity.d.a();
          (statsOutput = unity.d.a(statsConnection, 1)).writeUTF("M7GetUserStats");
          // The stats request sends its name followed by an empty string.
          statsOutput.writeUTF("");
          if ((result = (statsInput = unity.d.a(statsConnection)).readInt()) > 0)
          {
            int statCount = statsInput.readInt();
            Hashtable stats = new Hashtable();
            // Reads statCount key and value string pairs into the table. A repeated key keeps the
            // last value.
            for (int index = 0; index < statCount; index++) {
              stats.put(statsInput.readUTF(), statsInput.readUTF());
            }
            if (stats.size() != 0)
            {
              if (stats.get("avgScore") != null) {
                stats.get("avgScore");
              }
              if (stats.get("bestRank") != null) {
                stats.get("bestRank");
              }
              if (stats.get("gamesPlayed") != null) {
                stats.get("gamesPlayed");
              }
              if (stats.get("notCompleted") != null) {
                stats.get("notCompleted");
              }
              if (stats.get("lastPlay") != null) {
                stats.get("lastPlay");
              }
              if (stats.get("highScore") != null) {
                String.valueOf(stats.get("highScore"));
              }
            }
            else
            {
              onStatsLoaded(false, false);
            }
            onStatsLoaded(true, false);
          }
          else
          {
            // A status that is not positive reports an error.
            onStatsLoaded(false, true);
          }
        }
        catch (Exception e)
        {
          onStatsLoaded(false, true);
        }
        finally
        {
          closeQuietly(statsConnection, statsOutput, statsInput);
        }
        break;
      case 6: 
        // dataReady is cleared for the call and set true afterwards whatever the result. A
        // non-positive result clears hasNickname through setNickname(null).
        dataReady = false;
        System.out.println("-------. DataRequestReady = false; 2569");
        StringBuffer nameBuffer = new StringBuffer();
        result = unity.a.a("nickname", nameBuffer);
        dataReady = true;
        System.out.println("-------. DataRequestReady = true; 2582");
        if (result > 0)
        {
          setNickname(nameBuffer.toString());
        }
        else
        {
          setNickname(null);
        }
        break;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println(e);
    }
  }
  
  /**
   * Runs once per instance. A positive lookup result replaces the nickname with the converted
   * server text.
   */
  private void syncNickname()
  {
    if (nicknameChecked) {
      return;
    }
    nicknameChecked = true;
    StringBuffer buffer = new StringBuffer();
    int result;
    if (((result = unity.a.a("nickname", buffer)) > 0) && (nickname != buffer.toString()))
    {
      nickname = buffer.toString();
      nickname = game.convertText(nickname);
      for (int k = 0; k < nickname.length(); k++) {
        game.profile.save();
      }
    }
  }
  
  /**
   * Called at the start of every request thread. It posts game.profile.score again when the cached
   * flag is 1, and a positive result clears the flag in memory only, without saving the profile.
   */
  private void retryCachedHighscore()
  {
    System.out.println("checkCachedHighscore()");
    System.out.println("m_g.m_profile.m_iCachedHighscoreToPost = " + game.profile.cachedHighscoreFlag);
    if (game.profile.cachedHighscoreFlag == 1)
    {
      StringBuffer buffer = new StringBuffer();
      if ((unity.a.a(game.profile.score, null, null, buffer)) > 0) {
        game.profile.cachedHighscoreFlag = 0;
      }
    }
  }
  
  /**
   * Runs on the calling thread. A positive result returns the converted name and sets nameFound,
   * -40 returns an empty string and clears nameFound, and any other code or an exception returns
   * null.
   */
  private String loadNickname()
  {
    try
    {
      int result = 0;
      StringBuffer buffer = new StringBuffer();
      if ((result = unity.a.a("nickname", buffer)) > 0)
      {
        System.out.println("NAME = " + buffer.toString());
        nameFound = true;
        return game.convertText(buffer.toString());
      }
      if (result == -40)
      {
        nameFound = false;
        return "";
      }
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Reads exactly length bytes in chunks of up to 4096, so 10000 bytes need at least three reads
   * (4096, 4096, 1808). An early end of stream throws EOFException.
   */
  private static byte[] readBytes(DataInputStream input, int length) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    int remaining = length;
    while (remaining > 0)
    {
      int read = input.read(chunk, 0, Math.min(remaining, chunk.length));
      if (read < 0) {
        throw new EOFException();
      }
      out.write(chunk, 0, read);
      remaining -= read;
    }
    return out.toByteArray();
  }
  
  /**
   * Closes output, then input, then the connection, skipping nulls and ignoring any failure to
   * close.
   */
  private static void closeQuietly(HttpConnection connection, DataOutputStream output, DataInputStream input)
  {
    if (output != null) {
      try
      {
        output.close();
      }
      catch (Exception e) {}
    }
    if (input != null) {
      try
      {
        input.close();
      }
      catch (Exception e) {}
    }
    if (connection != null) {
      try
      {
        connection.close();
      }
      catch (Exception e) {}
    }
  }
}
