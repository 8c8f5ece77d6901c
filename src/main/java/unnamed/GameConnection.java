/*
 * Runs the client side of a table-game protocol over HTTP; only the HTTP branches run, since every
 * transport check compares two different constant strings. Outgoing commands get a four-character
 * prefix (a sequence from nextSequence or a fixed id such as 9999) and go through sendMessage,
 * which posts them at once or, while inCommand is set, collects them in batchBuffer for
 * finishCommand to post as one request. Replies are split on "~" into messageQueue; the reader
 * thread takes them through readMessage, which polls when idle and cancels the matching timeout.
 * dispatchResponse then updates the shared static room, table, seat, player and friend state,
 * forwards events to Main, and calls dispatchCommand so a multi-step command in progress can
 * finish on its expected code. setMainUi must run before any path reaches mainUi.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

import main.Main;

public class GameConnection {
  public static boolean running = true;
  /**
   * Once true, the reader thread's loop ends; because threadStarted stays true, login and
   * connectToServer never start the thread again (a Thread can be started only once).
   */
  public static boolean stopped = false;
  private static boolean threadStarted = false;
  /**
   * Cycles through 1000..1899 (see nextSequence), so as a decimal string it always fills exactly
   * the four-character prefix that readMessage cuts off.
   */
  private static int sequence = 1000;
  /**
   * Maps a sequence string to the Timer that sendWithTimeout scheduled for it; readMessage removes
   * and cancels the entry when a reply with the same prefix arrives.
   */
  private static final Hashtable pendingTimers = new Hashtable();
  /**
   * 90000 ms is 90 s that a reply to a sendWithTimeout message may take before its Timer fires.
   */
  public static int timeoutMillis = 90000; // 连接超时时间
  private static Main mainUi = null;
  /**
   * Set by dispatchResponse: 1 after leaving a table (9017, 9035), 2 when seated (9015), 3 on
   * 9019, 4 on 9023, 6 when watching (9037); readMessage polls faster once it reaches 4.
   */
  public static int gameStage = -1;
  public static volatile boolean connected = false; // read by the reader thread's loop
  public static String userId = "";
  public static String host = "";
  public static String port = "";
  public static String password = "";
  public static String gameHost = "";
  public static String roomId = "";
  public static String tableId = "";
  public static String mySeat = "";
  public static String messageSender = "";
  public static String chatTarget = "";
  public static long lastActivity = -1L;
  /**
   * Holds whole reply lines, each starting with its four-character prefix; filled by
   * enqueueResponse and drained by readMessage, both under synchronized(messageQueue).
   */
  public static final Vector messageQueue = new Vector();

  public static Vector gameList = null;
  public static int listIndex = 0;
  public static final String[] statusNames = { "初始", "等待", "坐下", "举手", "开始", "断线", "观战" };

  public static final String[] friendTypes = { "朋友", "不欢迎的人", "密友" };

  // 读消息的线程，连接时循环读取并分发消息
  public static final Thread readerThread = new Thread() {
    public void run() {
      while (!GameConnection.stopped) {
        // While not connected the loop keeps checking the flag without reading anything.
        if (GameConnection.connected) {
          try {
            // readNextLine blocks until a message is queued; any exception from reading or
            // dispatching is swallowed, so one bad line does not end the loop.
            GameConnection.dispatchResponse(GameConnection.readNextLine());
          } catch (Exception _ex) {
          }
        }
      }
    }
  };

  /**
   * Maps a user id to that player's 13-field record from parseFields: index 0 is the id, 1 the
   * nickname, 10 and 11 sex and avatar (as written for 9080), and 2 a number that isPlayerAllowed
   * compares.
   */
  public static Hashtable playersByName = new Hashtable();
  /**
   * Built by SmileyRegistry.create on 9011, 9014 and 9021 and dropped on 9009 and 9027; a 9082
   * reply calls load on it, so one of the creating replies must come first.
   */
  public static SmileyRegistry gameState = null;
  private static StreamConnection socket = null;
  private static InputStream socketIn = null;
  private static OutputStream socketOut = null;
  /**
   * Name of the multi-step command that dispatchCommand is running, or empty when none; later
   * response codes are routed by this name.
   */
  public static String currentCommand = "";
  /**
   * Kept across calls because the follow-up calls from dispatchResponse pass null params.
   */
  private static Hashtable commandParams = null;
  /**
   * Maps a user id to its relation type as a string; isPlayerAllowed treats "0" and "1" specially.
   */
  public static Hashtable friendsList = new Hashtable();
  private static final Random random = new Random();
  public static final Vector pendingEvents = new Vector();
  public static boolean needInit = true;
  /**
   * Milliseconds of quiet after the last request before readMessage sends a 5031 poll; reset to
   * 4000 or 2000 on every wait.
   */
  public static int pollInterval = 5000;
  /**
   * True while an HTTP request is in flight; readMessage skips its poll while set.
   */
  public static boolean requesting = false;
  public static boolean serverAvailable = false;
  public static long lastRequestTime = 0L;
  /**
   * While true, sendMessage appends to batchBuffer instead of posting; finishCommand clears it and
   * posts the batch.
   */
  public static boolean inCommand = false;
  /**
   * Prefixed commands, each without its trailing newline and followed by "~".
   */
  public static String batchBuffer = "";
  public static String nickname = "";
  public static int sex;
  public static int avatar;
  public static String tempText = "";
  public static byte matchGames = 0;
  public static byte matchPlayed = 0;
  public static byte modeFlag = 2;
  public static byte matchWins = 0;
  public static byte boardState = 0;
  public static int matchPoints = 0;
  public static boolean inMatch = false;
  public static byte rankType = 0;
  public static String matchId = "";

  /**
   * The id the timer was built with picks the action. Ids of 10000 and up come from scheduleRetry
   * (sequence plus 10000) and resend 5016 with the original prefix: 11234 sends prefix 1234. Ids
   * 1000 to 9999 are timeouts from sendWithTimeout and tear the session down. Smaller ids do
   * nothing; kind and params are not read.
   */
  public static void handleTimer(int kind, String id, Hashtable params)
  {
    int i = Integer.parseInt(id);
    if (i >= 10000) {
      sendIdCommand("5016?\n", i - 10000);
    } else if (i >= 1000) {
      Enumeration keys = pendingTimers.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        ((Timer)pendingTimers.get(key)).cancel();
        pendingTimers.remove(key);
      }
      // disconnect runs while connected is still true, so it still posts the 5008 notice before
      // the flag is cleared and UI message 1002 is raised.
      disconnect();
      connected = false;
      mainUi.dispatchMessage(1002, null);
    }
  }

  public static void setMainUi(Main m)
  {
    mainUi = m;
  }

  /**
   * Each command runs in two phases. Called with a name, a block sends its request group, usually
   * batched between inCommand = true and finishCommand, and records the name in currentCommand.
   * Later, dispatchResponse calls again with a null command and the reply code; the block whose
   * name matches currentCommand checks the code and, on its final code, clears currentCommand and
   * commandParams.
   */
  public static void dispatchCommand(String command, String code, Hashtable params)
  {
    if (params != null) {
      commandParams = params;
    }
    // Null inputs are normalized so equals and parseInt work; the code "-1" matches no case, so on
    // the starting call the switches below do nothing.
    if (command == null) command = "";
    if (code == null) code = "-1";
    // A named call wipes currentCommand, so a new command replaces an unfinished one.
    if (!command.equals("")) currentCommand = "";
    if ((command.equals("getInRoom")) || (currentCommand.equals("getInRoom"))) {
      if ((currentCommand == null) || (currentCommand.equals(""))) {
        currentCommand = command;
        inCommand = true;
        // Called after inCommand is set, so the 5004 message from connectToServer joins the same
        // batch as the room requests; commandParams must carry "r".
        connectToServer();
        String room = (String)commandParams.get("r");
        sendRoomStatus(room);
        requestRoomList();
        requestRoomInfo(room);
        sendRoomLeave(room);
        requestUserStats();
        requestMatchStatus(room);
        finishCommand();
      }
      switch (Integer.parseInt(code)) {
      case 9011:
      case 9014:
        mainUi.dispatchMessage(1003, null);
        currentCommand = "";
        commandParams = null;
      }
    }
    // "n" absent or anything but "0" sends c=1; "n" equal to "0" sends c=0.
    if ((command.equals("sitDown")) || (currentCommand.equals("sitDown"))) {
      if ((currentCommand == null) || (currentCommand.equals(""))) {
        String room = (String)commandParams.get("r");
        String table = (String)commandParams.get("t");
        String position = (String)commandParams.get("p");
        String flag = (String)commandParams.get("n");
        boolean bool = true;
        if (flag != null) bool = !flag.equals("0");
        currentCommand = command;
        inCommand = true;
        sendSitRequest(table, position, bool);
        sendRoomEnter(room, table);
        finishCommand();
      }
      switch (Integer.parseInt(code)) {
      case 9082:
        mainUi.dispatchMessage(1004, null);
        currentCommand = "";
        commandParams = null;
      }
    }
    if ((command.equals("restart_game")) || (currentCommand.equals("restart_game"))) {
      if ((currentCommand == null) || (currentCommand.equals(""))) {
        currentCommand = command;
        // login runs without inCommand, so its 5018 message is posted on its own; the batch for
        // 9011 follows only once that reply code arrives.
        login();
      }
      // 2010 logs out and ends with UI message 1008; 9011 sends the rejoin batch but keeps the
      // command open; 9027 only leaves the room.
      switch (Integer.parseInt(code)) {
      case 2010:
        sendLogout();
        currentCommand = "";
        commandParams = null;
        mainUi.dispatchMessage(1008, null);
        break;
      case 9011:
        inCommand = true;
        requestUserStats();
        requestRoomList();
        requestRoomInfo(roomId);
        requestEnterRoom(roomId, tableId);
        sendGameInitData(roomId, tableId);
        finishCommand();
        break;
      case 9027:
        sendRoomLeave(roomId);
        break;
      }
    }
    // Ends on code 2011; the 5064 match request joins the batch only while inMatch is set.
    if ((command.equals("gameenddata")) || (currentCommand.equals("gameenddata"))) {
      if ((currentCommand == null) || (currentCommand.equals(""))) {
        currentCommand = command;
        inCommand = true;
        requestEnterRoom(roomId, tableId);
        sendGameResultData(roomId, tableId);
        if (inMatch) {
          requestMatchStatus(roomId);
        }
        finishCommand();
      }
      switch (Integer.parseInt(code)) {
      case 2011:
        currentCommand = "";
        commandParams = null;
      }
    }
    // Ends on code 2010.
    if ((command.equals("gameinidata")) || (currentCommand.equals("gameinidata"))) {
      if ((currentCommand == null) || (currentCommand.equals(""))) {
        currentCommand = command;
        inCommand = true;
        sendRoomEnter(roomId, tableId);
        requestEnterRoom(roomId, tableId);
        sendGameInitData(roomId, tableId);
        finishCommand();
      }
      switch (Integer.parseInt(code)) {
      case 2010:
        currentCommand = "";
        commandParams = null;
      }
    }
    // Reads room, table and seat from commandParams and ends on 9082 with UI message 1004.
    if ((command.equals("standup")) || (currentCommand.equals("standup"))) {
      if ((currentCommand == null) || (currentCommand.equals(""))) {
        String room = (String)commandParams.get("r");
        String table = (String)commandParams.get("t");
        String position = (String)commandParams.get("p");
        currentCommand = command;
        inCommand = true;
        sendStandUp(table, position);
        sendRoomEnter(room, table);
        finishCommand();
      }
      switch (Integer.parseInt(code)) {
      case 9082:
        mainUi.dispatchMessage(1004, null);
        currentCommand = "";
        commandParams = null;
      }
    }
    // Uses the stored roomId and tableId rather than params and ends on 9082.
    if ((command.equals("hand")) || (currentCommand.equals("hand"))) {
      if ((currentCommand == null) || (currentCommand.equals(""))) {
        currentCommand = command;
        inCommand = true;
        requestHand();
        sendRoomEnter(roomId, tableId);
        finishCommand();
      }
      switch (Integer.parseInt(code)) {
      case 9082:
        mainUi.dispatchMessage(1004, null);
        currentCommand = "";
        commandParams = null;
      }
    }
  }

  /**
   * Returns whether playerId passes a filter of URL-style params. It is false if the own record is
   * missing; oneself, or a=1, always passes. Otherwise f=0 rejects friend type "0", b=0 rejects
   * type "1", n=0 rejects anyone not in friendsList, and h and l bound field 2 relative to one's
   * own field 2.
   */
  public static boolean isPlayerAllowed(String playerId, String filter)
  {
    String[] self = (String[])playersByName.get(userId);
    if (self == null) {
      return false;
    }
    String settings = (filter == null) ? "" : filter;
    String[] player = (String[])playersByName.get(playerId);
    // The empty branch lets oneself, or an a=1 filter, skip every check and reach true.
    if ((player[0].equals(userId)) || ((MessageParser.getParam(settings, "a") != null) && (MessageParser.getParam(settings, "a").equals("1")))) {
    }
    else {
      if ((MessageParser.getParam(settings, "f") != null) && (MessageParser.getParam(settings, "f").equals("0"))) {
        String str = (String)friendsList.get(player[0]);
        if ((str != null) && (str.equals("0"))) {
          return false;
        }
      }
      if ((MessageParser.getParam(settings, "b") != null) && (MessageParser.getParam(settings, "b").equals("0"))) {
        String str = (String)friendsList.get(player[0]);
        if ((str != null) && (str.equals("1"))) {
          return false;
        }
      }
      if ((MessageParser.getParam(settings, "n") != null) && (MessageParser.getParam(settings, "n").equals("0")) && (friendsList.get(player[0]) == null)) {
        return false;
      }
      String str = MessageParser.getParam(settings, "h");
      if (str != null) {
        String operator = str.substring(0, 1);
        // Upper-style bound: own value plus offset. With own 100 and h=">20" the bound is 120, so
        // a player with 110 is rejected; any operator other than ">" rejects values above the
        // bound instead.
        int i = Integer.parseInt(str.substring(1, str.length())) + Integer.parseInt(self[2]);
        if (operator.equals(">")) {
          if (Integer.parseInt(player[2]) < i) return false;
        }
        else if (Integer.parseInt(player[2]) > i) { return false; }
      }
      str = MessageParser.getParam(settings, "l");
      if (str != null) {
        String operator = str.substring(0, 1);
        int i = Integer.parseInt(str.substring(1, str.length()));
        // Lower-style bound: own value minus offset, e.g. own 100 and l=">30" gives 70, rejecting
        // a player with 60.
        i = Integer.parseInt(self[2]) - i;
        if (operator.equals(">")) {
          if (Integer.parseInt(player[2]) < i) return false;
        }
        else if (Integer.parseInt(player[2]) > i) { return false; }
      }
    }
    return true;
  }

  public static void joinMatch()
  {
    sendReply("5065?r=" + roomId + "\n", 9999);
  }

  public static void loadGameList()
  {
    // Posts through the servlet; on an unparsable reply the old gameList and listIndex are kept.
    String str = postRequest("5063?");
    str = (str == null) ? "" : str;
    Vector vector = MessageParser.parseRecords(str, new String[] { "f", "n", "m", "q" });
    if (vector != null) {
      gameList = vector;
      listIndex = 0;
    }
  }

  public static void requestUserStats()
  {
    sendIdCommand("5058?u=" + userId + "\n", 9999);
  }

  public static void sendTableMessage(String t, String m, byte q)
  {
    // The avatar number is appended to the message text after "_".
    sendIdCommand("2012?t=" + t + "&m=" + m + "_" + avatar + "&q=" + q + "\n", 9999);
  }

  public static void requestEnterRoom(String r, String t)
  {
    sendIdCommand("5017?r=" + r + "&t=" + t + "\n", 9999);
  }

  public static void sendGameInitData(String r, String t)
  {
    // Sent with a timeout, so a reply carrying the same sequence prefix must arrive within
    // timeoutMillis or handleTimer tears the session down.
    sendWithTimeout("5026?r=" + r + "&t=" + t + "\n");
  }

  public static void sendGameResultData(String r, String t)
  {
    sendWithTimeout("5027?r=" + r + "&t=" + t + "\n");
  }

  public static void inviteUser(String u)
  {
    sendIdCommand("5025?u=" + u + "&\n", 9999);
  }

  public static void requestLeaveOther(String r, String t, String p)
  {
    sendIdCommand("5023?r=" + r + "&t=" + t + "&p=" + p + "&\n", 9999);
  }

  public static void changeRelation(String u, String t)
  {
    sendIdCommand("5020?u=" + u + "&t=" + t + "&\n", 9999);
  }

  public static void requestRoomList()
  {
    sendIdCommand("5019?\n", 9999);
  }

  /**
   * Batches a 5010 room leave with the 2008 message (o=1 when b is true, else o=0), sending the
   * latter through sendMessage with prefix "9999" and marked as already encoded.
   */
  public static void leaveGame(boolean b)
  {
    String str = "";
    if (b) str = "2008?o=1\n"; else
      str = "2008?o=0\n";
    inCommand = true;
    sendRoomLeave(roomId);
    sendMessage(str, "9999", true);
    finishCommand();
  }

  public static void requestHand()
  {
    sendIdCommand("5013?\n", 9999);
  }

  public static void sendSitRequest(String t, String p, boolean c)
  {
    // Does nothing until a room id has arrived (9009 or 9027).
    if (roomId.equals("")) return;
    sendIdCommand("5011" + "r=" + roomId + "&t=" + t + "&p=" + p + "&c=" + (c ? "1" : "0") + "&\n", 9999);
  }

  public static void requestSpectate(String t, String p)
  {
    if (roomId.equals("")) return;
    sendWithTimeout("5028" + "r=" + roomId + "&t=" + t + "&p=" + p + "&\n");
  }

  public static void sendStandUp(String t, String p)
  {
    if (roomId.equals("")) return;
    sendIdCommand("5012?r=" + roomId + "&t=" + t + "&p=" + p + "\n", 9999);
  }

  public static void sendRoomEnter(String r, String t)
  {
    sendIdCommand("5061?r=" + r + "&t=" + t + "\n", 9999);
  }

  public static void sendRoomLeave(String r)
  {
    sendIdCommand("5010?r=" + r + "\n", 9999);
  }

  public static void requestRoomInfo(String r)
  {
    sendIdCommand("5009?r=" + r + "\n", 9999);
  }

  /**
   * Acts only while connected: setReady(true) posts the 5008 notice and cancels all pending
   * timeouts before the flag is cleared.
   */
  public static void pauseConnection()
  {
    if (connected) {
      setReady(true);
      connected = false;
    }
  }

  public static void login()
  {
    String str = "5018?u=" + userId + "&p=" + password + "\n";
    // 连接方式固定为http，socket分支不会执行
    if ("http".equals("socket")) {
      if (!needInit) {
        pauseConnection();
      }
      openSocket(port, password);
      if (socket != null) {
        connected = true;
        needInit = false;
        if (!threadStarted) {
          threadStarted = true;
          readerThread.start();
        }
        sendWithTimeout(str);
      }
    } else {
      // The 5018 message is posted before connected is set; in HTTP mode sendMessage does not
      // check the flag, so its reply still reaches messageQueue.
      sendWithTimeout(str);
      serverAvailable = true;
      connected = true;
      needInit = false;
      if (!threadStarted) {
        threadStarted = true;
        readerThread.start();
      }
    }
  }

  public static void sendLogout()
  {
    sendReply("2009?u=" + userId + "&p=" + mySeat + "\n", 9999);
  }

  /**
   * Same steps as login with a 5004 message; inside getInRoom the message is batched because
   * inCommand is already set.
   */
  public static void connectToServer()
  {
    String str = "5004?u=" + userId + "&p=" + password + "\n";
    if ("http".equals("socket")) {
      if (!needInit) {
        pauseConnection();
      }
      openSocket(port, password);
      if (socket != null) {
        connected = true;
        needInit = false;
        if (!threadStarted) {
          threadStarted = true;
          readerThread.start();
        }
        sendWithTimeout(str);
      }
    } else {
      sendWithTimeout(str);
      serverAvailable = true;
      connected = true;
      needInit = false;
      if (!threadStarted) {
        threadStarted = true;
        readerThread.start();
      }
    }
  }

  public static void requestRankList(String g, byte o, String p)
  {
    // Keeps o in rankType for use after the 5062 reply.
    rankType = o;
    sendReply("5062?g=" + g + "&o=" + o + "&p=" + p + "\n", 9999);
  }

  public static void sendReady()
  {
    sendReply("2006?p=" + mySeat + "\n", 9999);
  }

  public static void sendStartGame()
  {
    sendIdCommand("2021?p=" + mySeat + "\n", 9999);
  }

  public static void sendBeginReply(boolean ready)
  {
    // The same number is shown locally through UI message 1009 and sent to the server as n with
    // 2005.
    int i = Math.abs(random.nextInt()) % 10;
    mainUi.dispatchMessage(1009, "1009?n=" + i);
    sendIdCommand("2005?r=" + (ready ? 1 : 0) + "&n=" + i + "\n", 9999);
  }

  public static void requestMatchStatus(String r)
  {
    // Match state is cleared before asking, so it stays cleared unless a later reply sets it
    // again.
    inMatch = false;
    matchId = "";
    sendReply("5064?r=" + r + "\n", 9999);
  }

  public static void sendRoomStatus(String r)
  {
    matchPlayed = 0;
    sendWithTimeout("5005?r=" + r + "\n");
  }

  /**
   * h goes to host, p to both port and gameHost (the gp1 URL is built from gameHost), and u to
   * password.
   */
  public static void setLoginInfo(String h, String p, String u)
  {
    host = h;
    port = p;
    password = u;
    gameHost = p;
  }

  public static String getHost()
  {
    return host;
  }

  /**
   * Returns "" on success or a message saying what failed. Checks run in order: both ids
   * alphanumeric, each field valid, both passwords equal (skipped when s3 is null), sex chosen (i
   * not 0). The request is posted unencoded, so reencodeUtf8 applies; any reply code other than
   * 9041 leaves the empty result.
   */
  public static String registerUser(String s1, String s2, String s3, String s4, int i, int j)
  {
    String result = "";

    if (MessageParser.isAlphanumeric(s1) && MessageParser.isAlphanumeric(s2)) {
      if (MessageParser.isInvalid(s1)) {
        return "用户名错误！";
      }
      if (MessageParser.isInvalid(s2))
        return "密码错误！";
      if ((s3 != null) && (!s2.equals(s3))) {
        return "两次密码不同！";
      }
      if (MessageParser.isInvalid(s4))
        return "名称错误！";
      if (i == 0) {
        return "请选择性别！";
      }
      String str = postCommand("5030?u=" + s1 + "&p=" + s2 + "&n=" + s4 + "&s=" + i + "&h=" + j + "&", false);
      str = (str == null) ? "" : str;
      switch (MessageParser.getCode(str)) {
      case 9041:
        result = "用户已存在！";
        break;
      case 9042:
        result = "";
        break;
      }
    }
    else {
      return "用户名和密码必须是字母或数字！";
    }

    return result;
  }

  public static void sendUpdateUser(String u, String p, String n, int s, int h)
  {
    // u is sent as the p field, null becoming an empty string; the own userId is sent as u.
    if (u == null) u = "";
    sendIdCommand("5059" + "&u=" + userId + "&p=" + u + "&n=" + n + "&s=" + s + "&h=" + h + "&", 9999);
  }

  public static String requestLogin(String u, String p, String t)
  {
    // Always sends the fixed client version 1.3 and marks the request as already encoded.
    return postRequest("5001?u=" + u + "&p=" + p + "&t=" + t + "&v=" + "1.3" + "&");
  }

  public static Vector fetchServers(String u)
  {
    String[] keys = { "g", "p", "s", "o", "m", "gn", "st", "dn" };
    Vector vector = null;
    String str = postRequest("5002?g=" + u + "&");
    str = (str == null) ? "" : str;
    // Only reply code 9004 is parsed; any other code gives an empty list.
    switch (MessageParser.getCode(str)) {
    case 9004:
      vector = MessageParser.parseRecords(str, keys);
      break;
    case 9005:
    default:
      vector = new Vector();
    }
    // Each matching record is moved to the front, so later matches end up ahead of earlier ones:
    // matches at 1 and 3 in [a0,a1,a2,a3] give [a3,a1,a0,a2]. Removing at i and inserting at 0
    // leaves the next index unchanged, so no record is skipped.
    for (int i = 0; i < vector.size(); i++) {
      String[] s = (String[])vector.elementAt(i);
      if (StringUtil.indexOf(s[5]) != -1) {
        vector.removeElementAt(i);
        vector.insertElementAt(s, 0);
      }
    }
    return vector;
  }

  public static Vector fetchOnlineFriends()
  {
    String[] keys = { "u", "n", "g", "s", "r", "h" };
    Vector vector = null;
    String str = postRequest("5029?u=" + userId + "");
    str = (str == null) ? "" : str;
    // Only reply code 9039 is parsed; otherwise an empty Vector is returned.
    switch (MessageParser.getCode(str)) {
    case 9039:
      vector = MessageParser.parseRecords(str, keys);
      break;
    default:
      vector = new Vector();
    }
    return vector;
  }

  public static Vector fetchRooms(String s)
  {
    String[] keys = { "r", "o", "m", "s" ,"dn"};
    Vector vector = null;
    String str = postRequest("5003?s=" + s + "&");
    str = (str == null) ? "" : str;
    // Only reply code 9006 is parsed; otherwise an empty Vector is returned.
    switch (MessageParser.getCode(str)) {
    case 9006:
      vector = MessageParser.parseRecords(str, keys);
      break;
    default:
      vector = new Vector();
    }
    return vector;
  }

  private static void openSocket(String h, String p)
  {
    // 打开socket失败则断开连接
    try {
      socket = (StreamConnection)Connector.open("socket://" + h + ":" + p);
      socketIn = ((InputConnection)socket).openInputStream();
      socketOut = ((OutputConnection)socket).openOutputStream();
    } catch (Exception e) {
      disconnect();
      connected = false;
    }
  }

  //0=序号（前4位） 1=数据
  private static String[] readMessage()
  {
    String line = "";
    String[] result = { "", "" };
    if ("http".equals("socket")) {
      try {
        StringBuffer buffer = new StringBuffer();
        int ch = 0;
        while (((ch = socketIn.read()) != -1) && (ch != 10)) { // 读消息直到换行符
          buffer.append((char)ch);
        }
        line = MessageParser.decode(buffer.toString());
      } catch (Exception e) {
        disconnect();
        connected = false;
        mainUi.dispatchMessage(1002, null);
      }
    }
    else if ("http".equals("http")) {
      // Waits in 500 ms steps; a 5031 poll goes out only when more than pollInterval has passed
      // since the last request, no request is in flight, no batch is open and the session is
      // connected. The poll's reply is enqueued by sendMessage and ends the wait.
      while (messageQueue.size() == 0) {// 如果messageQueue是空的 则一直等收到消息读为止
        // 4000 ms while nothing awaits a timeout and gameStage is below 4, otherwise 2000 ms.
        if ((pendingTimers.size() == 0) && (gameStage < 4)) {
          pollInterval = 4000;
        } else {
          pollInterval = 2000;
        }
        try {
          Thread.sleep(500L);
        }
        catch (Exception e) {
        }
        if ((System.currentTimeMillis() - lastRequestTime > pollInterval) && 
          (!requesting) && (!inCommand) && (connected)) {
          sendCommand("5031?\n", false);
        }
      }
      synchronized (messageQueue) {// 从messageQueue取出消息
        line = (String)messageQueue.elementAt(0);
        messageQueue.removeElementAt(0);
      }
    }
    // Lines from the queue are always longer than 8 characters (see enqueueResponse), so both
    // substrings are in range.
    result[0] = line.substring(0, 4);
    result[1] = line.substring(4, line.length());
    // Timer keys come from nextSequence and lie in 1000..1899, so replies with fixed prefixes such
    // as 9999 cancel nothing.
    synchronized (pendingTimers) { // 取消定时器
      Timer timer = (Timer)pendingTimers.get(result[0]);
      if (timer != null) {
        timer.cancel();
        pendingTimers.remove(result[0]);
      }
    }
    return result;
  }

  /**
   * Joins prefix and message, then drops the last character, which callers set to the newline.
   * Example: sendIdCommand("5010?r=3\n", 9999) becomes "99995010?r=3", posted as
   * "99995010?r=3&who=" plus userId, with the reply split into messageQueue. A flushed batch has
   * an empty prefix, so the character dropped is its final "~".
   */
  public static void sendMessage(String message, String prefix, boolean isEncoded)
  {
    String str = prefix + message;
    if ("http".equals("socket")) {
      try {
        byte[] bytes = str.getBytes();
        socketOut.write(bytes, 0, bytes.length);
        socketOut.flush();
      } catch (Exception e) {
        disconnect();
        connected = false;
        mainUi.dispatchMessage(1002, null);
      }
    } else if ("http".equals("http")) {
      str = str.substring(0, str.length() - 1);
      if (!inCommand) {
        String response = postGameCommand(str + "&who=" + userId, isEncoded);
        enqueueResponse(response);
      } else {
        batchBuffer = batchBuffer + str + "~";
      }
    }
  }

  public static void sendWithTimeout(String message)
  {
    int i = nextSequence();
    // The timer is registered before the message is sent, so the reply, queued during the post,
    // finds it to cancel.
    synchronized (readerThread) { // 定时任务,超时则断线
      Timer timer = new Timer();
      timer.schedule(new GameTask(mainUi, GameTask.NETWORK, "" + i, null), timeoutMillis); // 在定时器线程执行GameTask
      pendingTimers.put("" + i, timer);
    }
    sendMessage(message, "" + i, false);
  }

  public static void finishCommand()
  {
    if ("http".equals("http")) {
      // inCommand is cleared first so the flush below is posted, not buffered again. The batch is
      // sent with an empty prefix and the unencoded flag, so reencodeUtf8 runs over every part,
      // including ones queued by sendReply.
      inCommand = false;
      if ((batchBuffer != null) && (!batchBuffer.equals(""))) {
        sendCommand(batchBuffer, true);
        batchBuffer = "";
      }
    }
  }

  public static void sendCommand(String s, boolean noSequence)
  {
    String seqno = "";
    // With noSequence false the message gets a fresh sequence, but unlike sendWithTimeout no timer
    // is armed for it.
    if (!noSequence) seqno = "" + nextSequence();
    sendMessage(s, seqno, false);
  }

  public static void sendReply(String s, int id)
  {
    // Marked as already encoded, so postGameCommand skips reencodeUtf8 when this message is posted
    // at once.
    sendMessage(s, "" + id, true);
  }

  public static void sendIdCommand(String s, int id)
  {
    // Uses the given id as prefix; dispatchResponse passes the incoming sequence here so its
    // acknowledgements carry the same prefix.
    sendMessage(s, "" + id, false);
  }

  public static void enqueueResponse(String s)
  {
    if ((s == null) || (s.equals(""))) {
      return;
    }
    int start = 0; int end = 0;
    // Pieces of 8 characters or fewer are dropped, and the loop stops once one character or less
    // remains. Example: "1001abcdefgh~99999010" queues "1001abcdefgh" (12 characters) and drops
    // "99999010" (8).
    while (s.length() - start > 1) {
      end = s.indexOf("~", start);
      if (end == -1) end = s.length();
      String str = s.substring(start, end);
      start = end + 1;
      if ((str != null) && (str.length() > 8)) {
        synchronized (messageQueue) {
          messageQueue.addElement(str);
        }
      }
    }
  }

  /**
   * Synchronized so the timer thread and callers never get the same value; after 1899 is returned
   * the counter wraps to 1000.
   */
  public static synchronized int nextSequence() {
    int i = sequence++;
    if (sequence >= 1900) {
      sequence = 1000;
    }
    return i;
  }

  public static byte[] downloadResource(String path)
  {
    String url = "http://";
    // With the proxy, the request goes to the proxy and the real server is named in X-Online-Host.
    if (Config.useProxy) { // 通过代理网关访问
      url = url + Config.proxyAddress + "/";
    } else {
      url = url + Config.serverAddress + "/";
    }
    // Holding the readerThread lock keeps this download from overlapping a post; any exception
    // returns null.
    synchronized (readerThread) {
      requesting = true;
      try {
        HttpConnection connection = (HttpConnection)Connector.open(url + path);

        if (Config.useProxy) {
          connection.setRequestProperty("X-Online-Host", Config.serverAddress);
          connection.setRequestProperty("Accept", "*/*");
        }
        InputStream in = connection.openDataInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b = 0;
        while ((b = in.read()) != -1) {
          out.write(b);
        }
        byte[] data = out.toByteArray();
        in.close();
        out.close();
        connection.close();
        requesting = false;
        return data;
      } catch (Exception e) {
        requesting = false;
      }
      requesting = false;
    }

    return null;
  }

  private static String postRequest(String s)
  {
    return postCommand(s, true);
  }

  /**
   * Posts the command with writeUTF (two-byte length and modified UTF-8) and reads the reply with
   * readUTF. On IOException the response stays "" and the decoded empty string is returned;
   * lastRequestTime is stamped before and after so the poll timer counts from the end.
   */
  private static String postCommand(String s, boolean isEncoded)
  {
    String url;
    if (Config.useProxy)
      url = "http://" + Config.proxyAddress + "/movegame/gameServlet1";
    else {
      url = "http://" + Config.serverAddress + "/movegame/gameServlet1";
    }
    String response = "";
    lastRequestTime = System.currentTimeMillis();
    requesting = true;
    try {
      synchronized (readerThread) {
        HttpConnection connection = (HttpConnection)Connector.open(url);
        connection.setRequestMethod("POST");
        if (Config.useProxy) {
          connection.setRequestProperty("X-Online-Host", Config.serverAddress);
          connection.setRequestProperty("Accept", "*/*");
        }

        DataOutputStream out = connection.openDataOutputStream();
        if (!isEncoded) s = reencodeUtf8(s);
        out.writeUTF(s);
        out.close();
        DataInputStream in = new DataInputStream(connection.openInputStream());
        response = in.readUTF();
        in.close();
        connection.close();
      }
      requesting = false;
    } catch (IOException e) {
      requesting = false;
    }
    lastRequestTime = System.currentTimeMillis();
    response = (response == null) ? "" : response;
    return MessageParser.decode(response);
  }

  /**
   * Turns each UTF-16 unit into its UTF-8 bytes, then builds a String from those bytes with the
   * platform's default charset. charAt never exceeds 65535, so the four-byte branch of utf8Encode
   * is not reached from here.
   */
  public static String reencodeUtf8(String s) {
    int[] chars = null;
    try {
      chars = new int[s.length()];
      for (int i = 0; i < s.length(); i++)
        chars[i] = s.charAt(i);
    }
    catch (Exception e) {
    }
    return new String(utf8Encode(chars));
  }

  /**
   * Two passes: the first sums each code's length (1, 2, 3 or 4 bytes) to size the array, the
   * second writes lead and continuation bytes. Example: 0x4E2D gives 0xE4 (0x4E2D>>12 | 0xE0),
   * 0xB8 (bits 6 to 11 | 0x80) and 0xAD (low six bits | 0x80). Any exception returns null or a
   * partly filled array.
   */
  private static byte[] utf8Encode(int[] chars)
  {
    byte[] bytes = null;
    try {
      int size = 0;
      for (int j = 0; j < chars.length; j++)
        if (chars[j] < 128)
          size++;
        else if (chars[j] < 2048)
          size += 2;
        else if (chars[j] < 65536)
          size += 3;
        else
          size += 4;
      bytes = new byte[size];
      int k = 0;
      for (int m = 0; m < chars.length; m++)
        if (chars[m] < 128) {
          bytes[(k++)] = (byte)chars[m];
        } else if (chars[m] < 2048) {
          bytes[(k++)] = (byte)(chars[m] >> 6 | 0xC0);
          bytes[(k++)] = (byte)(chars[m] & 0x3F | 0x80);
        } else if (chars[m] < 65536) {
          bytes[(k++)] = (byte)(chars[m] >> 12 | 0xE0);
          bytes[(k++)] = (byte)(chars[m] >> 6 & 0x3F | 0x80);
          bytes[(k++)] = (byte)(chars[m] & 0x3F | 0x80);
        } else {
          bytes[(k++)] = (byte)(chars[m] >> 18 | 0xF0);
          bytes[(k++)] = (byte)(chars[m] >> 12 & 0x3F | 0x80);
          bytes[(k++)] = (byte)(chars[m] >> 6 & 0x3F | 0x80);
          bytes[(k++)] = (byte)(chars[m] & 0x3F | 0x80);
        }
    }
    catch (Exception e) {
    }
    return bytes;
  }

  /**
   * 发命令到gp1，读取一行应答
   * 
   * @param command
   * @param isEncoded
   * @return
   */
  private static String postGameCommand(String command, boolean isEncoded)
  {
    String url;
    if (Config.useProxy)
      url = "http://" + Config.proxyAddress + "/movegame/gp1";
    else {
      // Without the proxy, gp1 is reached on gameHost at port 6661.
      url = "http://" + gameHost + ":" + "6661" + "/movegame/gp1";
    }
    // The whole request runs under the readerThread lock, so posts, downloads and timer
    // registration never interleave.
    synchronized (readerThread) {
      lastRequestTime = System.currentTimeMillis();
      HttpConnection connection = null;
      DataInputStream in = null;
      StringBuffer buffer = new StringBuffer();
      requesting = true;
      try {
        connection = (HttpConnection)Connector.open(url);
        connection.setRequestMethod("POST");
        if (Config.useProxy) {
          connection.setRequestProperty("X-Online-Host", Config.serverAddress);
          connection.setRequestProperty("Accept", "*/*");
        }

        // 打开输出流，写数据
        DataOutputStream out = connection.openDataOutputStream();
        if (!isEncoded) command = reencodeUtf8(command);
        out.writeUTF(command);
        out.close();

        // 打开输入流，读数据
        in = new DataInputStream(connection.openInputStream());
        int tempChar = 0;
        // The reply is read as raw bytes, each cast to one char, up to the first newline or end of
        // stream; only one line is kept.
        while (((tempChar = in.read()) != -1) && (tempChar != 10)) {
          buffer.append((char)tempChar);
        }

        in.close();
        connection.close();
        in = null;
        connection = null;
        requesting = false;
        System.gc();
      } catch (Exception e) { // also a URL without a host (no server chosen yet)
        try {
          if (in != null) in.close();
          if (connection != null) connection.close();
          System.gc();
        } catch (IOException e2) {
        }

        requesting = false;
      }
      // On failure, whatever was read so far (possibly nothing) is decoded and returned;
      // enqueueResponse ignores an empty result.
      lastRequestTime = System.currentTimeMillis();
      return MessageParser.decode(buffer.toString());
    }
  }

  /**
   * disconnect posts 5008 only if still connected; with ready true every pending timeout is
   * cancelled, so none fires after the session is closed.
   */
  public static void setReady(boolean ready)
  {
    needInit = ready;
    disconnect();
    if (needInit) {
      Enumeration keys = pendingTimers.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        ((Timer)pendingTimers.get(key)).cancel();
        pendingTimers.remove(key);
      }
    }
  }

  public static void disconnect()
  {
    if (connected) {
      // Cleared before the notice is sent, so readMessage stops polling; in HTTP mode the 5008
      // notice is batched if inCommand is set.
      connected = false;
      if ("http".equals("socket")) {
        try {
          if (socketOut != null) {
            socketOut.close();
            socketOut = null;
          }
          if (socketIn != null) {
            socketIn.close();
            socketIn = null;
          }
          if (socket != null) {
            socket.close();
            socket = null;
          }
        }
        catch (Exception e) {
        }
      } else if ("http".equals("http")) {
        sendIdCommand(
          "5008?u=" + userId + "\n", 9999);
      }
    }
  }

  public static void dispatchResponse(String[] message) {
    int seq = Integer.parseInt(message[0]);
    String data = (message[1] == null) ? "" : message[1];
    int code = MessageParser.getCode(data);

    switch (code) {
    case 2001:
    case 2007:
      // Arms a 1 ms timer with id seq + 10000; handleTimer treats ids of 10000 and up by resending
      // 5016 with the original prefix.
      scheduleRetry(seq);
      break;
    case 2010:
      if (MessageParser.getParam(data, "s") == null) {
      }
      break;
    case 5025:
      mainUi.dispatchMessage(5025, data);
      break;
    case 5039:
      mainUi.dispatchMessage(5039, data);
      break;
    case 9080: {
      nickname = MessageParser.getParam(data, "n");
      sex = Integer.parseInt(MessageParser.getParam(data, "s"));
      avatar = Integer.parseInt(MessageParser.getParam(data, "h"));
      // Also copies the new profile into the own player record before falling through to the 5058
      // handling.
      String[] self = (String[])playersByName.get(userId);
      if (self != null) {
        self[1] = nickname;
        self[10] = ("" + sex);
        self[11] = ("" + avatar);
      }

      mainUi.dispatchMessage(9080, data);
    }
    // 继续按5058处理
    case 5058:
      nickname = MessageParser.getParam(data, "n");
      sex = Integer.parseInt(MessageParser.getParam(data, "s"));
      avatar = Integer.parseInt(MessageParser.getParam(data, "h"));

      mainUi.dispatchMessage(5058, null);
      break;
    case 5064:
      mainUi.dispatchMessage(5064, data);
      break;
    case 9008:
      serverAvailable = false;
      break;
    case 9009:
      roomId = MessageParser.getParam(data, "r");
      gameState = null;
      break;
    case 9010: {
      Vector players = MessageParser.parseFields(data, 13);
      // Replaces the whole player map; 9024 below updates or adds entries instead.
      playersByName = new Hashtable();
      for (int k = 0; k < players.size(); k++) {
        String[] player = (String[])players.elementAt(k);
        playersByName.put(player[0], player);
      }
      break;
    }
    case 9011:
    case 9014:
      // Cleared first so create receives null and builds a fresh state.
      gameState = null;
      gameState = SmileyRegistry.create(data, playersByName, gameState);
      break;
    case 9015:
      SmileyRegistry.clearSelection();
      tableId = MessageParser.getParam(data, "t");
      mySeat = MessageParser.getParam(data, "p");
      gameStage = 2;
      break;
    case 9016:
      SmileyRegistry.clearSelection();
      mainUi.dispatchMessage(9016, data);
      break;
    case 9017:
      // Falls through to the 9018 case to clear the selection as well.
      tableId = "";
      mySeat = "";
      gameStage = 1;
    case 9018:
      SmileyRegistry.clearSelection();
      break;
    case 9019:
      // Falls through to the 9020 case to clear the selection.
      gameStage = 3;
    case 9020:
      SmileyRegistry.clearSelection();
      break;
    case 9021:
      // Falls through: after rebuilding the state it also sends the 5014 acknowledgement with the
      // incoming sequence and raises UI message 1004.
      gameState = SmileyRegistry.create(data, playersByName, gameState);
    case 9022:
      sendIdCommand("5014?u=" + userId + "\n", seq);
      mainUi.dispatchMessage(1004, null);
      break;
    case 9023:
      currentCommand = "";
      mainUi.dispatchMessage(1005, null);
      gameStage = 4;
      break;
    case 9024: {
      Vector players = MessageParser.parseFields(data, 13);
      for (int k = 0; k < players.size(); k++) {
        String[] player = (String[])players.elementAt(k);
        if (playersByName.get(player[0]) != null) {
          playersByName.remove(player[0]);
        }
        playersByName.put(player[0], player);
      }
      mainUi.dispatchMessage(9024, null);
      break;
    }
    case 9026:
      // Starts restart_game; the trailing dispatchCommand call then sees code 9026, which no block
      // handles.
      dispatchCommand("restart_game", null, null);
      break;
    case 9027:
      roomId = MessageParser.getParam(data, "r");
      tableId = MessageParser.getParam(data, "t");
      mySeat = MessageParser.getParam(data, "p");
      gameState = null;
      mainUi.dispatchMessage(9027, null);
      break;
    case 9028:
      mainUi.dispatchMessage(9028, null);
      break;
    case 9029: {
      Vector players = MessageParser.parseFields(data, 13);
      for (int k = 0; k < players.size(); k++) {
        String[] player = (String[])players.elementAt(k);
        // Only players not yet known are added and announced; the 9029 acknowledgement goes back
        // with the incoming sequence.
        if (playersByName.get(player[0]) == null) {
          playersByName.put(player[0], player);
          mainUi.dispatchMessage(9029, "9029?u=" + player[0] + "&n=" + player[1] + "&h=" + player[11]);
        }
      }
      sendIdCommand("9029?\n", seq);
      break;
    }
    case 9030: {
      String user = MessageParser.getParam(data, "u");
      playersByName.remove(user);
      sendIdCommand("9030\n", seq);
      mainUi.dispatchMessage(9030, "9030?u=" + user);
      break;
    }
    case 9031: {
      friendsList = new Hashtable();
      Vector friends = MessageParser.parseRecords(data, new String[] { "u", "t" });
      for (int k = 0; k < friends.size(); k++) {
        String[] friend = (String[])friends.elementAt(k);
        friendsList.put(friend[0], friend[1]);
      }
      mainUi.dispatchMessage(9031, null);
      break;
    }
    case 9032:
      friendsList = new Hashtable();
      mainUi.dispatchMessage(9031, null);
      break;
    case 9035:
      tableId = "";
      mySeat = "";
      gameStage = 1;
      mainUi.dispatchMessage(9035, data);
      break;
    case 9036:
      mainUi.dispatchMessage(9036, data);
      break;
    case 9037:
      tableId = MessageParser.getParam(data, "t");
      mySeat = MessageParser.getParam(data, "p");
      gameStage = 6;
      mainUi.dispatchMessage(1005, null);
      break;
    case 9043:
      // serverAvailable is set by login and connectToServer and cleared by 9008, so 9043
      // disconnects only after a 9008.
      if (!serverAvailable) {
        disconnect();
        mainUi.dispatchMessage(1002, null);
      }
      break;
    case 9058:
      mainUi.dispatchMessage(9058, data);
      break;
    case 9060:
      mainUi.dispatchMessage(9060, data);
      break;
    case 9082:
      gameState.load(data);
      break;
    case 9083:
      mainUi.dispatchMessage(9083, data);
      break;
    default:
      break;
    }

    // Codes 2000 to 2999 always reach the UI with their data, after any case handling above, so
    // 2001 and 2007 are both retried and forwarded.
    if ((code >= 2000) && (code < 3000)) {
      mainUi.dispatchMessage(code, data);
    }
    // Every reply is offered to dispatchCommand so a multi-step command waiting for this code can
    // finish; null params keep commandParams.
    dispatchCommand(null, "" + code, null);
  }

  public static void scheduleRetry(int id)
  {
    // With a 1 ms delay the retry fires almost at once on the timer's own thread.
    new Timer().schedule(new GameTask(mainUi, GameTask.NETWORK, "" + (id + 10000), null), 1L);
  }

  public static String[] readNextLine()
  {
    // Blocks until a message is queued and returns its prefix and data.
    return readMessage();
  }
}
