/*
 * Drives the user interface of a networked game client running as a MIDlet. It builds the login,
 * registration, server and room lists, the hall canvas, chat, user detail and yes/no dialog
 * screens, and it handles their commands in commandAction. The string currentScreen records which
 * screen is showing, and handleBack and handleSelection read it to decide where Back and Select
 * lead. Steps that may block are not run in the command handler: they are posted as numbered
 * actions on a Timer and carried out later in onTask. Server events arrive through
 * dispatchMessage. Hall and game images are swapped in and out of ImageCache as the stage changes,
 * and each loader first releases the other set.
 */
package main;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.GameConnection;
import unnamed.GameListener;
import unnamed.GameTask;
import unnamed.ImageCache;
import unnamed.MessageParser;
import unnamed.SmileyCanvas;
import unnamed.SmileyRegistry;
import unnamed.SplashCanvas;
import unnamed.StringUtil;

/**
 * Listens to commands from every screen it creates and receives GameListener callbacks (onTask for
 * timer tasks, dispatchMessage for server events). Nearly all state is static, so screens,
 * commands and pending values live between calls and are reached through static fields as well as
 * through this instance, which the constructor hands to GameConnection and StringUtil.
 */
public class Main extends MIDlet implements CommandListener, GameListener {

    /**
     * Key of the selected game, set by selectGameAt from StringUtil.current(). It is the record
     * key for the saved search position and is sent with rank list requests.
     */
    public static String gameKey = "";
    /**
     * Canvas of the running game, created by enterGame. It is null until the first game starts, so
     * hall code checks it before asking for a redraw.
     */
    public static BaseCanvas gameCanvas;
    /**
     * A single form reused for every yes/no dialog. It holds at most one text item, which
     * showCountdownDialog and each countdown tick replace.
     */
    public static Form messageForm;
    /**
     * Splash canvas, also used to show progress text while a posted action runs.
     */
    public static SplashCanvas loadingScreen;
    public static Display display;
    private static Form registerForm;
    /**
     * Commands are matched by identity in commandAction. Most are created by the screen builders
     * and set back to null when their screen is torn down, and a null field never matches a real
     * command.
     */
    private static Command roomListBackCommand;
    private static Command confirmCommand;
    private static Command cancelCommand;
    private static Command allUsersCommand;
    private static Command listBackCommand;
    private static Command searchPosCommand;
    private static Command saveSearchPosCommand;
    private static Command backToRoomUsersCommand;
    private static Command markFriendCommand;
    private static Command blockUserCommand;
    private static Command unmarkFriendCommand;
    private static Command unblockCommand;
    private static Command inviteCommand;
    private static Command friendListCommand;
    private static Command chatCommand;
    private static Command backCommand;
    private static Command sendMessageCommand;
    private static Command replyCommand;
    private static Command nextMessageCommand;
    private static Command sitDownCommand;
    private static Command standUpCommand;
    private static Command askLeaveCommand;
    private static Command spectateCommand;
    private static Command backToTableCommand;
    private static Command serverListCommand;
    private static Command roomListCommand;
    private static Command registerCommand;
    private static Command backToLoginCommand;
    private static Command backToGameCommand;
    private static Command backToTableUsersCommand;
    private static Command sendToGroupCommand;
    private static Command chatFriendCommand;
    private static Command updateSubmitCommand;
    private static Command smileyCommand;
    private static Command updateUserInfoCommand;
    private static Command smileyBackCommand;
    private static Command userCategoryCommand;
    private static Command whisperCommand;
    private static Command adminChatCommand;
    private static Command downloadRankCommand;
    private static Command downloadMatchCommand;
    private static Command enterTableCommand;
    private static Command sayCommand;
    private static Command insertSmileyCommand;
    private static Command aboutBackCommand;
    /**
     * Size of the drawing buffer made in the constructor. It is also the folder prefix of
     * downloaded images: 128 and 127 give "128_127/<key>.png".
     */
    public static int imageWidth = 128;
    public static int imageHeight = 127;
    /**
     * Filter strings passed as they are to GameConnection.isPlayerAllowed. Index i pairs with
     * categoryNames[i] and with row i of the user category list built in initHallScreens, and
     * filterIndex picks the one applied to users who join later.
     */
    public static final String categoryKeys[] =
    {
        "?a=1", "?b=0&n=0", "?h=>50", "?h=<50&l=>50", "?l=<50"
    };
    /**
     * Titles for roomUserList, one per entry of categoryKeys and at the same index.
     */
    public static final String categoryNames[] =
    {
        "所有在线用户", "在线朋友列表", "水平高的用户", "水平相当的用户", "水平低的用户"
    };
    private static Command loginSubmitCommand;
    private static Command exitCommand;
    private static Command hallBackCommand;
    private static Command selectItemCommand;
    private static Command returnCommand;
    private static Form loginForm;
    private static Form userDetailForm;
    private static Form connectionForm;
    private static TextField usernameField;
    private static TextField passwordField;
    private static TextField regUsernameField;
    private static TextField regPasswordField;
    private static TextField regRetypeField;
    private static TextField nicknameField;
    private static TextBox messageBox;
    private static TextBox chatBox;
    private static List serverList;
    private static List roomList;
    private static List roomUserList;
    private static List tableUserList;
    private static List searchPosList;
    private static List roomSetupList;
    private static List friendList;
    private static List groupList;
    private static List saySelectList;
    /**
     * Name of the screen the user is on. handleBack, handleSelection and showUserDetailScreen
     * branch on it, so each show method sets it after display.setCurrent, and a screen shown
     * without setting it is treated as the one before.
     */
    public static String currentScreen = "";
    /**
     * Rows behind whichever list was filled last: servers, rooms, friends, ranks, table users or
     * group recipients. A selected list index is looked up here, so a list and this vector must be
     * filled together and must not be replaced while that list is showing.
     */
    public static Vector currentItems = new Vector();
    /**
     * User keys in the same order as the rows of roomUserList. addUserToList, removeUserFromList
     * and refreshUserList keep the two aligned, and handleSelection maps a selected row to a user
     * through this vector.
     */
    public static Vector roomUserKeys = new Vector();
    public static GameCanvas hallCanvas = null;
    public static StringItem infoItem;
    /**
     * Seconds left in the open dialog, or -1 when no countdown runs. onTask lowers it once per
     * tick.
     */
    public static int countdown = -1;
    /**
     * At most one countdown timer runs. It is cancelled before a new one is made and again in
     * handleConfirmation.
     */
    public static Timer countdownTimer = null;
    /**
     * Tag of the open dialog, for example "askforbegin" or "invite". handleConfirmation reads it
     * to decide what yes or no does, then clears it.
     */
    public static String pendingAction = "";
    /**
     * Dialog text that each countdown tick redraws with the seconds left. showUserDetail also
     * builds its detail text in this field.
     */
    public static String pendingMessage = "";
    /**
     * User the detail view was opened for. The friend, block, invite, chat and whisper commands
     * act on this user.
     */
    public static String selectedUser = "";
    /**
     * Index into categoryKeys and categoryNames of the filter shown in the room user list.
     */
    public static int filterIndex = 0;
    public static int spareCounter = 0;
    /**
     * Three sex choices and five avatar choices on the register/update form. Their selected
     * indices are sent as they are.
     */
    public static ChoiceGroup sexChoice;
    public static ChoiceGroup avatarChoice;
    public static ChoiceGroup connectionChoice;

    /**
     * Passes arguments from the command handler to numbered actions that run later in onTask. Each
     * action reads its entry and clears or removes it. Event 5025 fills the keys that action 28
     * sends with sitDown.
     */
    public static final Hashtable pendingParams = new Hashtable();
    /**
     * Labels indexed by seat number in showSearchPosition. The eleven entries cover seats 1 to 10.
     */
    public static final String[] searchCriteria = new String[]
    {
        "", "", "", "", "", "", "", "", "", "",
        ""
    };
    /**
     * Smiley canvas used both to show received messages and, in grid mode, to pick a smiley. It
     * exists only between initChatScreens and closeChat.
     */
    public static SmileyCanvas chatScreen;
    public static Calendar calendar = null;
    /**
     * Kind of message being written: 0 from the chat command, 1 from whisper, 2 and 3 from the
     * first two rows of the say list. It sets the message box limit and title and is sent with the
     * text, and action 7 puts it back to 0.
     */
    public static byte chatMode = 0;
    /**
     * Time in ms when the current banner started; paintScroll and showScrollingText measure from
     * it.
     */
    public static long lastScrollTime = 0L;
    /**
     * Title and message of the current banner. paintScroll takes the icon digit from the message's
     * last character and drops the last two characters.
     */
    public static String scrollText = "";
    public static String scrollInfo = "";
    /**
     * Banner height in pixels. Each new banner sets it to 33, and paintScroll raises it to 48 when
     * the text reaches a third line.
     */
    public static byte scrollHeight = 33;
    /**
     * How long one banner stays, in ms. It is also the delay of action 17, which starts the next
     * queued banner.
     */
    public static int scrollDuration = 5000;
    /**
     * Queue of [title, message] pairs waiting while a banner is on screen.
     */
    public static final Vector pendingScrolls = new Vector();
    /**
     * Screen shown again when returnCommand fires.
     */
    public static Displayable returnScreen;
    /**
     * Set by pauseApp so that the next startApp only resumes instead of setting everything up
     * again.
     */
    public static boolean paused = false;
    /**
     * Answer to the opponent's begin request, stored by handleConfirmation and sent by action 11.
     */
    public static boolean confirmed;
    public static List gameMenuList;
    /**
     * Unsent message text kept across chat openings. closeChat saves it, openChatWith restores it,
     * and a successful send clears it.
     */
    public static String chatDraft = "";

    /**
     * Creates the objects that last for the whole run. The Display comes first because every
     * screen is shown through it. Then come the shared message form, the ImageCache setup and
     * drawing buffer, and last the splash canvas, which receives this instance. Screen commands
     * are made later by the screen builders, and startApp does the setup for each start.
     */
    public Main()
    {
        display = Display.getDisplay(this);
        GameConnection.setMainUi(this);
        StringUtil.init(this);
        messageForm = new Form("");
        ImageCache.initFrames();
        calendar = Calendar.getInstance();
        selectItemCommand = new Command("", 1, 1);
        gameMenuList = new List("", List.IMPLICIT);
        ImageCache.createBuffer(imageWidth, imageHeight);
        loadingScreen = new SplashCanvas(this);
    }

    /**
     * Builds the login form once and keeps it until clearLoginForm drops it after a successful
     * login; later calls only show it again. The user field takes 8 characters and the password
     * 20, both prefilled from the two values MessageParser.loginFields() returns. backCommand must
     * already exist from startApp, because adding a null command to a form throws
     * NullPointerException.
     */
    public void showLoginScreen()
    {
        if (loginForm == null)
        {
            loginSubmitCommand = new Command("", 1, 1);
            loginForm = new Form("");
            String fields[] = MessageParser.loginFields();
            usernameField = new TextField("", fields[0], 8, TextField.EMAILADDR);
            passwordField = new TextField("", fields[1], 20, TextField.EMAILADDR | TextField.PASSWORD);
            loginForm.append("");
            loginForm.addCommand(loginSubmitCommand);
            loginForm.addCommand(backCommand);
            loginForm.append(usernameField);
            loginForm.append(passwordField);
            loginForm.append("");
            loginForm.append("");
            loginForm.setCommandListener(this);
        }
        display.setCurrent(loginForm);
        currentScreen = "login";
    }

    /**
     * Drops the login form and its fields so the memory can be reclaimed; showLoginScreen rebuilds
     * all of them on its next call.
     */
    public void clearLoginForm()
    {
        loginSubmitCommand = null;
        usernameField = null;
        passwordField = null;
        loginForm = null;
        System.gc();
    }

    /**
     * Leaves the detail or about form. It reloads the image set of the current stage (game at
     * stage 4 or above, hall below), which buildUserDetailForm released, then empties and drops
     * the form. A detail form has the avatar ImageItem at index 0 and the text at 1. Its image is
     * cleared after the text item goes and before the image item is removed. Exceptions are
     * swallowed.
     */
    public void clearUserDetail()
    {
        try
        {
            if (GameConnection.gameStage >= 4)
            {
                loadGameImages();
            }
            else
            {
                loadHallImages();
            }
            if (userDetailForm != null)
            {
                if (userDetailForm.size() > 1)
                {
                    userDetailForm.delete(1);
                    ((ImageItem) userDetailForm.get(0)).setImage(null);
                }
                userDetailForm.delete(0);
                userDetailForm = null;
                System.gc();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Shows the about text in the same userDetailForm field the detail view uses, and builds it
     * only when that field is null. If a detail form is still held, that form is shown instead, so
     * clearUserDetail or clearAboutScreen has to run first.
     */
    public void showAboutScreen()
    {
        if (userDetailForm == null)
        {
            aboutBackCommand = new Command("", 1, 1);

            String message = "" + "";
            userDetailForm = new Form("");
            infoItem = new StringItem("", message);
            userDetailForm.append(infoItem);
            userDetailForm.addCommand(aboutBackCommand);
            userDetailForm.addCommand(backCommand);
            userDetailForm.setCommandListener(this);
        }
        display.setCurrent(userDetailForm);
        currentScreen = "about";
    }

    /**
     * Removes item 0 and drops whatever form the shared field holds. Every Back command calls it,
     * so a user detail form still held when Back fires is dropped here too.
     */
    public void clearAboutScreen()
    {
        if (userDetailForm != null)
        {
            userDetailForm.delete(0);
            aboutBackCommand = null;
            infoItem = null;
            userDetailForm = null;
            System.gc();
        }
    }

    /**
     * Releases the current stage's images before the detail view loads its large avatar;
     * clearUserDetail loads them again. The form and all detail commands are created once. Only
     * the back-to-room-users command is attached here; showUserDetail and showUserDetailScreen
     * swap the others to suit the user and the screen the view was opened from.
     */
    public void buildUserDetailForm()
    {
        if (GameConnection.gameStage >= 4)
        {
            releaseGameImages();
        }
        else
        {
            releaseHallImages();
        }
        if (userDetailForm == null)
        {
            backToTableUsersCommand = new Command("", 2, 3);
            backToRoomUsersCommand = new Command("", 2, 3);
            backToTableCommand = new Command("", 2, 3);
            markFriendCommand = new Command("", 1, 1);
            blockUserCommand = new Command("", 1, 1);
            unmarkFriendCommand = new Command("", 1, 1);
            unblockCommand = new Command("", 1, 1);
            inviteCommand = new Command("", 1, 1);
            chatCommand = new Command("", 1, 1);
            whisperCommand = new Command("", 1, 1);
            userDetailForm = new Form("");
            userDetailForm.addCommand(backToRoomUsersCommand);
            userDetailForm.setCommandListener(this);
        }
    }

    /**
     * On the first start, loads Config and makes the exit, back and list-back commands that other
     * screens attach. It then reads the settings record. Without one, the user must pick the
     * connection type first. With one, its first byte sets Config.useProxy (1 means proxy) before
     * the data package check. After pauseApp the call only clears the flag and leaves every screen
     * as it was.
     */
    public void startApp()
    {
        if (!paused)
        {
            Config.load(this);
            exitCommand = new Command("", 1, 30);
            backCommand = new Command("", 2, 3);
            messageForm.setCommandListener(this);
            listBackCommand = new Command("", 2, 1);
            byte settings[] = MessageParser.readRecord("settings");
            if (settings == null)
            {
                showConnectionSettings();
            }
            else
            {
                Config.useProxy = settings[0] == 1;
                checkDataPackages();
            }
        }
        else
        {
            paused = false;
        }
    }

    /**
     * Schedules reloadData (action 19). It then tests whether the image package is stored by
     * loading the first and last entry of Config.initIds. If both load, they are released again,
     * because the load was only a probe; the proxy choice is saved as a one-byte settings record,
     * and the splash moves on. Otherwise a "down" dialog with no countdown asks to download the
     * package; yes runs action 1 and no exits.
     */
    public void checkDataPackages()
    {
        postEvent(19);
        if (ImageCache.loadImage("" + Config.initIds[0])
            && ImageCache.loadImage("" + Config.initIds[Config.initIds.length - 1]))
        {
            ImageCache.removeImage("" + Config.initIds[0]);
            ImageCache.removeImage("" + Config.initIds[Config.initIds.length - 1]);
            MessageParser.saveRecord(new byte[] {(byte) (Config.useProxy ? 1 : 0)}, "settings");
            loadingScreen.advanceStage();
        }
        else
        {
            String text = "由于您是第一次使用，系统将要下载一个10k左右的图像包，可能需要花费几分钟，同意吗？";
            showCountdownDialog("", text, "", "", "down", true, -1);
        }
    }

    /**
     * Loads the game list through GameConnection and redraws the splash if one exists. It runs as
     * action 19.
     */
    public void reloadData()
    {
        GameConnection.loadGameList();
        if (loadingScreen != null)
            loadingScreen.requestRedraw();
    }

    /**
     * Shows the group recipient list filled by fillGroupList, or a two-second warning when it is
     * empty. initFriendGroup must have run, because groupList is read directly.
     */
    public void showFriendsGroup()
    {
        if (groupList.size() == 0)
        {
            showAlert("", "没有发现好友！", null, AlertType.WARNING, 2000);
        }
        else
        {
            display.setCurrent(groupList);
        }
    }

    /**
     * Appends text to the message box and shows the box again; the insert-smiley command uses it.
     * If the result goes past the box limit (200 characters in chat mode 0, otherwise 16),
     * TextBox.setString throws. The exception is caught and the screen does not change. A closed
     * chat (null box) ends the same way.
     */
    public void appendToMessageBox(String text)
    {
        try
        {
            String currentText = messageBox.getString();
            messageBox.insert("", 0);
            messageBox.setString(currentText + text);
            display.setCurrent(messageBox);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * For each id whose image cannot be loaded, downloads it and then calls handleBack, which
     * shows again the screen named by currentScreen in place of the progress text
     * downloadImageFile put up. An image that loads stays loaded; a downloaded one is only saved.
     * Passing 1 of 1 makes the progress text read 100%.
     */
    public void downloadMissing(int ids[])
    {
        for (int i = 0; i < ids.length; i++)
        {
            String imageKey = "" + ids[i];
            if (!loadImage(imageKey))
            {
                downloadImageFile(imageKey, (byte) 0, 1, 1);
                handleBack();
            }
        }
    }

    /**
     * Releases each listed image from ImageCache by its decimal key.
     */
    public void releaseImages(int ids[])
    {
        for (int i = 0; i < ids.length; i++)
        {
            String imageKey = "" + ids[i];
            releaseImage(imageKey);
        }
    }

    /**
     * Works like downloadMissing, but for the ids in one row of a grid. loadGameImages picks the
     * row of the selected game.
     */
    public void downloadImageRow(int grid[][], int row)
    {
        for (int col = 0; col < grid[row].length; col++)
        {
            String imageKey = "" + grid[row][col];
            if (!loadImage(imageKey))
            {
                downloadImageFile(imageKey, (byte) 0, 1, 1);
                handleBack();
            }
        }
    }

    /**
     * Builds the chat screens each time chat opens. chatBox marks that they exist, and closeChat
     * sets them all to null so the next call builds them again. First it releases the current
     * stage's images and makes sure Config.missingIds are present. The message box limit and the
     * smiley command depend on chatMode at build time: mode 0 gets 200 characters and smileys, any
     * other mode 16 characters and no smileys.
     */
    public void initChatScreens()
    {
        if (chatBox == null)
        {
            if (GameConnection.gameStage >= 4)
            {
                releaseGameImages();
            }
            else
            {
                releaseHallImages();
            }
            downloadMissing(Config.missingIds);
            chatBox = new TextBox("", "", 200, TextField.ANY);
            replyCommand = new Command("", 1, 1);
            nextMessageCommand = new Command("", 3, 2);
            chatBox.setCommandListener(this);
            int limit = chatMode == 0 ? 200 : 16;
            messageBox = new TextBox("", "", limit, TextField.ANY);
            sendMessageCommand = new Command("", 1, 3);
            smileyCommand = new Command("", 1, 2);
            messageBox.addCommand(backCommand);
            if (chatMode == 0)
            {
                messageBox.addCommand(smileyCommand);
            }
            messageBox.addCommand(sendMessageCommand);
            messageBox.setCommandListener(this);
            chatScreen = new SmileyCanvas(this);
            chatScreen.setCommandListener(this);
            smileyBackCommand = new Command("", 1, 2);
            insertSmileyCommand = new Command("", 1, 1);
        }
    }

    /**
     * Saves the unsent text in chatDraft for openChatWith to put back. If the chat screens exist,
     * it releases the chat images, reloads the stage's images, drops every chat screen and
     * command, and sets SmileyCanvas.finished. Dialogs and screen changes call it freely: with
     * chat closed it only keeps the draft.
     */
    public void closeChat()
    {
        if (messageBox != null)
        {
            chatDraft = messageBox.getString();
        }
        if (chatBox != null)
        {
            releaseImages(Config.chatIds);
            if (GameConnection.gameStage >= 4)
            {
                loadGameImages();
            }
            else
            {
                loadHallImages();
            }
            chatBox = null;
            replyCommand = null;
            nextMessageCommand = null;
            messageBox = null;
            sendMessageCommand = null;
            smileyCommand = null;
            SmileyCanvas.finished = true;
            chatScreen = null;
            smileyBackCommand = null;
            insertSmileyCommand = null;
        }
    }

    /**
     * Releases the shared game images and, once a game canvas exists, that canvas's own images.
     */
    public void releaseGameImages()
    {
        releaseImages(Config.gameIds);
        if (gameCanvas != null)
            gameCanvas.releaseImages();
    }

    /**
     * Releases the images that belong only to the hall.
     */
    public void releaseHallImages()
    {
        releaseImages(Config.hallIds);
    }

    /**
     * Swaps in the hall set. The game set is released first, then any missing hall extras are
     * downloaded.
     */
    public void loadHallImages()
    {
        releaseGameImages();
        downloadMissing(Config.hallExtraIds);
    }

    /**
     * Swaps in the game set. It releases the hall images, makes sure the shared game extras and
     * the Config.gameRows row of the selected game (StringUtil.selectedIndex) are present, then
     * lets the game canvas load its own images.
     */
    public void loadGameImages()
    {
        releaseHallImages();
        downloadMissing(Config.gameExtraIds);
        downloadImageRow(Config.gameRows, StringUtil.selectedIndex);
        if (gameCanvas != null)
            gameCanvas.loadImages();
    }

    /**
     * Builds the group recipient list once. Its rows are check boxes (MULTIPLE), and
     * sendToGroupCommand reads their flags.
     */
    public void initFriendGroup()
    {
        if (groupList == null)
        {
            groupList = new List("", List.MULTIPLE);
            sendToGroupCommand = new Command("", 1, 1);
            groupList.addCommand(backCommand);
            groupList.addCommand(sendToGroupCommand);
            groupList.setCommandListener(this);
        }
    }

    /**
     * Tears down the hall before a game takes over. It stops the hall canvas, detaches commands so
     * the lists and canvas hold no references, and drops the lists, connection form and most hall
     * commands. It does nothing without a hall, and it expects every list initHallScreens makes to
     * exist whenever hallCanvas does. tableUserList and backToGameCommand are kept, so the table
     * user list can still be used during a game.
     */
    public void disposeAllScreens()
    {
        if (hallCanvas != null)
        {
            hallCanvas.stop();
            roomSetupList.removeCommand(listBackCommand);
            roomSetupList = null;
            saySelectList.removeCommand(selectItemCommand);
            saySelectList.removeCommand(listBackCommand);
            saySelectList = null;
            searchPosList.removeCommand(saveSearchPosCommand);
            searchPosList.removeCommand(hallBackCommand);
            searchPosList = null;
            saveSearchPosCommand = null;
            friendList.removeCommand(hallBackCommand);
            hallBackCommand = null;
            friendList.removeCommand(chatFriendCommand);
            chatFriendCommand = null;
            friendList = null;
            roomUserList.removeCommand(selectItemCommand);
            roomUserList.removeCommand(listBackCommand);
            roomUserList = null;
            serverList.removeCommand(backToLoginCommand);
            serverList = null;
            connectionChoice = null;
            connectionForm = null;
            roomList.removeCommand(roomListBackCommand);
            roomListBackCommand = null;
            roomList = null;
            hallCanvas.removeCommand(allUsersCommand);
            hallCanvas.removeCommand(userCategoryCommand);
            hallCanvas.removeCommand(searchPosCommand);
            hallCanvas.removeCommand(downloadRankCommand);
            hallCanvas.removeCommand(downloadMatchCommand);
            hallCanvas.removeCommand(enterTableCommand);
            hallCanvas.removeCommand(sayCommand);
            hallCanvas.removeCommand(friendListCommand);
            hallCanvas.removeCommand(serverListCommand);
            hallCanvas.removeCommand(roomListCommand);
            hallCanvas.removeCommand(exitCommand);
            serverListCommand = null;
            roomListCommand = null;
            friendListCommand = null;
            downloadRankCommand = null;
            downloadMatchCommand = null;
            enterTableCommand = null;
            sayCommand = null;
            allUsersCommand = null;
            userCategoryCommand = null;
            searchPosCommand = null;
            sitDownCommand = null;
            standUpCommand = null;
            askLeaveCommand = null;
            spectateCommand = null;
            hallCanvas = null;
            System.gc();
        }
    }

    /**
     * Loads the hall images on every call. The hall screens and commands are built only when no
     * hall canvas exists, which is after login or after disposeAllScreens. The third Command
     * argument is a priority, from 1 for enter table to 16 for spectate, and it orders the hall
     * menu. Type 1 is Command.SCREEN and type 2 is Command.BACK.
     */
    public void initHallScreens()
    {
        loadHallImages();
        if (hallCanvas == null)
        {
            hallBackCommand = new Command("", 2, 3);
            backToLoginCommand = new Command("", 2, 2);
            // Row i of this list selects categoryKeys[i]; handleSelection passes the row index
            // straight through.
            roomSetupList = new List("", List.IMPLICIT);
            roomSetupList.insert(0, "", null);
            roomSetupList.insert(1, "只显示朋友和密友", null);
            roomSetupList.insert(2, "只显示水平高的用户", null);
            roomSetupList.insert(3, "只显示水平相当的用户", null);
            roomSetupList.insert(4, "只显示水平低的用户", null);
            roomSetupList.addCommand(selectItemCommand);
            roomSetupList.addCommand(listBackCommand);
            roomSetupList.setCommandListener(this);
            saySelectList = new List("", List.IMPLICIT);
            saySelectList.insert(0, "", null);
            saySelectList.insert(1, "", null);
            saySelectList.insert(2, "", null);
            saySelectList.addCommand(selectItemCommand);
            saySelectList.addCommand(listBackCommand);
            saySelectList.setCommandListener(this);
            // Exclusive choice list. showSearchPosition fills it each time, and
            // saveSearchPosCommand stores its selected index.
            searchPosList = new List("", List.EXCLUSIVE);
            saveSearchPosCommand = new Command("", 1, 1);
            hallBackCommand = new Command("", 2, 3);
            searchPosList.addCommand(saveSearchPosCommand);
            searchPosList.addCommand(hallBackCommand);
            searchPosList.setCommandListener(this);
            chatFriendCommand = new Command("", 1, 1);
            friendList = new List("", List.IMPLICIT);
            friendList.addCommand(hallBackCommand);
            friendList.addCommand(chatFriendCommand);
            friendList.setCommandListener(this);
            // Its rows are kept at the same indices as roomUserKeys.
            roomUserList = new List("所有在线用户", List.IMPLICIT);
            roomUserList.addCommand(selectItemCommand);
            roomUserList.addCommand(listBackCommand);
            roomUserList.setCommandListener(this);
            backToGameCommand = new Command("", 2, 1);
            // Lists the players of the own table. It stays alive during a game, and
            // backToGameCommand returns from it to the game canvas.
            tableUserList = new List("", List.IMPLICIT);
            tableUserList.addCommand(selectItemCommand);
            tableUserList.addCommand(backToGameCommand);
            tableUserList.setCommandListener(this);
            serverList = new List("", List.IMPLICIT);
            serverList.addCommand(selectItemCommand);
            serverList.addCommand(backToLoginCommand);
            serverList.setCommandListener(this);
            roomListBackCommand = new Command("", 2, 1);
            roomList = new List("", List.IMPLICIT);
            roomList.addCommand(selectItemCommand);
            roomList.addCommand(roomListBackCommand);
            roomList.setCommandListener(this);
            enterTableCommand = new Command("", 1, 1);
            allUsersCommand = new Command("", 1, 2);
            sayCommand = new Command("", 1, 3);
            friendListCommand = new Command("", 1, 4);
            searchPosCommand = new Command("", 1, 5);
            userCategoryCommand = new Command("用户分类查找", 1, 6);
            downloadRankCommand = new Command("", 1, 7);
            downloadMatchCommand = new Command("", 1, 8);
            adminChatCommand = new Command("", 1, 9);
            updateUserInfoCommand = new Command("更新用户信息", 1, 10);
            roomListCommand = new Command("", 1, 11);
            serverListCommand = new Command("", 1, 12);
            sitDownCommand = new Command("", 1, 13);
            standUpCommand = new Command("", 1, 14);
            askLeaveCommand = new Command("", 1, 15);
            spectateCommand = new Command("", 1, 16);
            // The hall canvas is started before this instance becomes its command listener.
            hallCanvas = new GameCanvas(this);
            hallCanvas.start();
            hallCanvas.setCommandListener(this);
        }
    }

    /**
     * Downloads each id in turn. The index and count let downloadImageFile show progress: item 3
     * of 8 reads 3 * 100 / 8 = 37%.
     */
    public void requestEachId(int ids[], byte mode)
    {
        for (int i = 0; i < ids.length; i++)
        {
            String imageKey = "" + ids[i];
            downloadImageFile(imageKey, mode, ids.length, i);
        }
    }

    /**
     * Fetches the whole initial package in mode 0. It runs from action 1, on the timer thread.
     */
    public void requestDataBatch()
    {
        requestEachId(Config.initIds, (byte) 0);
    }

    /**
     * Builds the form shared by registration and profile update, once, with updateSubmitCommand as
     * the marker that it exists. Image "11" is loaded so that its frames 1 to 5 can label the five
     * avatar choices: choice i shows frame i + 1, the same offset the user lists use. The user
     * name allows 8 characters, the passwords 20 and the nickname 6.
     */
    public void initRegisterForm()
    {
        if (updateSubmitCommand == null)
        {
            loadImage("11");
            updateSubmitCommand = new Command("", 1, 1);
            registerCommand = new Command("", 1, 1);
            registerForm = new Form("");
            regUsernameField = new TextField("用户名（数字,字母,小于8位）", "", 8, TextField.EMAILADDR);
            regPasswordField = new TextField("", "", 20, TextField.EMAILADDR | TextField.PASSWORD);
            regRetypeField = new TextField("", "", 20,
                                           TextField.EMAILADDR | TextField.PASSWORD);
            nicknameField = new TextField("", "", 6,
                                          TextField.ANY);
            sexChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
            sexChoice.append("", null);
            sexChoice.append("", null);
            sexChoice.append("", null);
            avatarChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
            for (int i = 0; i < 5; i++)
            {
                avatarChoice.append("" + i, ImageCache.getImage("11", i + 1));
            }
            registerForm.append(regUsernameField);
            registerForm.append(regPasswordField);
            registerForm.append(regRetypeField);
            registerForm.append(nicknameField);
            registerForm.append(sexChoice);
            registerForm.append(avatarChoice);
            registerForm.addCommand(registerCommand);
            registerForm.addCommand(updateSubmitCommand);
            registerForm.addCommand(backCommand);
            registerForm.setCommandListener(this);
        }
    }

    /**
     * Puts the form into registration mode. The user name field goes back in at the top if
     * showUpdateUserForm took it out (fewer than six items), every input is reset, and only
     * registerCommand is left attached. Removing both submit commands and adding one leaves
     * exactly one, whichever mode the form was in.
     */
    public void showRegisterForm()
    {
        initRegisterForm();
        registerForm.setTitle("");
        if (registerForm.size() < 6)
        {
            registerForm.insert(0, regUsernameField);
        }
        regUsernameField.setString("");
        regPasswordField.setString("");
        regRetypeField.setString("");
        nicknameField.setString("");
        sexChoice.setSelectedIndex(0, true);
        avatarChoice.setSelectedIndex(0, true);
        registerForm.removeCommand(updateSubmitCommand);
        registerForm.removeCommand(registerCommand);
        registerForm.addCommand(registerCommand);
        display.setCurrent(registerForm);
        currentScreen = "register";
    }

    /**
     * Puts the same form into update mode. The user name field at index 0 is removed when present
     * (six items), the passwords are cleared, and the nickname, sex and avatar come from
     * GameConnection. Only updateSubmitCommand stays attached. Sex and avatar must fall within the
     * three and five choices, or setSelectedIndex throws.
     */
    public void showUpdateUserForm()
    {
        initRegisterForm();
        registerForm.setTitle("" + GameConnection.nickname);
        if (registerForm.size() >= 6)
        {
            registerForm.delete(0);
        }
        regPasswordField.setString("");
        regRetypeField.setString("");
        nicknameField.setString(GameConnection.nickname);
        sexChoice.setSelectedIndex(GameConnection.sex, true);
        avatarChoice.setSelectedIndex(GameConnection.avatar, true);
        registerForm.removeCommand(updateSubmitCommand);
        registerForm.removeCommand(registerCommand);
        registerForm.addCommand(updateSubmitCommand);
        display.setCurrent(registerForm);
        currentScreen = "updateUserInfo";
    }

    /**
     * Asks whether to request that the other player leave. The dialog counts down from 10 and
     * answers no when it runs out; handleConfirmation sends the request under "toleaveother".
     */
    public void askLeaveTable()
    {
        String text = "请对方离开此桌？";
        showCountdownDialog("", text, "", "", "toleaveother", false, 10);
    }

    /**
     * Looks the key up in StringUtil and selects the game when it is known. False tells callers,
     * such as the server list, that this client has no such game.
     */
    public boolean selectGame(String key)
    {
        int idx = StringUtil.indexOf(key);
        if (idx >= 0)
        {
            selectGameAt(idx);
            return true;
        }
        return false;
    }

    /**
     * StringUtil.select must run before current(), so that gameKey names the game just chosen.
     */
    public void selectGameAt(int idx)
    {
        StringUtil.select(idx);
        gameKey = StringUtil.current();
    }

    /**
     * Creates the canvas for the selected game. The canvas handles its own commands and those of
     * the shared game menu list, so game commands no longer reach commandAction.
     */
    public void enterGame()
    {
        gameCanvas = StringUtil.createGameCanvas();
        gameCanvas.setCommandListener(gameCanvas);
        gameCanvas.updateCommands();
        gameMenuList.setCommandListener(gameCanvas);
    }

    /**
     * Refreshes the canvas commands, then shows the menu list made in the constructor.
     */
    public void showGameMenu()
    {
        gameCanvas.updateCommands();
        display.setCurrent(gameMenuList);
        currentScreen = "gamemenu";
    }

    /**
     * Reorders roomUserKeys in place: the own user first when present, then friends, then users
     * with no relation entry, and any others last in their old order. writeIndex is where the next
     * moved key goes. Each pass removes a key at the read position and reinserts it at writeIndex,
     * never past that position, so the next key keeps its index and is not skipped. Example: [b,
     * me, c] with b a friend becomes [me, b, c].
     */
    public void sortRoomUsers()
    {
        int i = 0;
        int writeIndex = 0;
        // Own entry goes to the top
        while (i < roomUserKeys.size())
        {
            String check = (String) roomUserKeys.elementAt(i);
            if (!check.equals(GameConnection.userId))
            {
                i++;
                continue;
            }
            roomUserKeys.removeElementAt(i);
            roomUserKeys.insertElementAt(check, writeIndex);
            writeIndex++;
            i = writeIndex;
            break;
        }
        // Then users marked as friends ("0")
        for (; i < roomUserKeys.size(); i++)
        {
            String check = (String) roomUserKeys.elementAt(i);
            if (GameConnection.friendsList != null)
            {
                String label = (String) GameConnection.friendsList.get(check);
                if (label != null && label.equals("0"))
                {
                    roomUserKeys.removeElementAt(i);
                    roomUserKeys.insertElementAt(check, writeIndex);
                    writeIndex++;
                }
            }
        }
        // Then users without any relation
        for (int j = writeIndex; j < roomUserKeys.size(); j++)
        {
            String check = (String) roomUserKeys.elementAt(j);
            if (GameConnection.friendsList != null && GameConnection.friendsList.get(check) == null)
            {
                roomUserKeys.removeElementAt(j);
                roomUserKeys.insertElementAt(check, writeIndex);
                writeIndex++;
            }
        }
    }

    /**
     * Rebuilds roomUserKeys from every player in playersByName that isPlayerAllowed accepts for
     * the filter. The keys come in the table's enumeration order, which is why sortRoomUsers
     * follows. Until the own user appears in playersByName the call returns at once and keeps the
     * old keys. The shown list is not touched; refreshUserList redraws it.
     */
    public void filterUsers(String filter)
    {
        if (GameConnection.playersByName.get(GameConnection.userId) == null)
        {
            return;
        }
        roomUserKeys = null;
        roomUserKeys = new Vector();

        Enumeration keys = GameConnection.playersByName.keys();
        int idx = 0;
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            if (GameConnection.isPlayerAllowed(key, filter))
            {
                roomUserKeys.insertElementAt(key, idx);
                idx++;
            }
        }
    }

    /**
     * Rows picked here are handled by handleSelection under "roomusersetup".
     */
    public void showRoomUserSetup()
    {
        display.setCurrent(roomSetupList);
        currentScreen = "roomusersetup";
    }

    /**
     * Rebuilds the search position choices: one first row, then one row for each seat from 1 to
     * seatCount() - 1, labelled from searchCriteria. The choice saved for gameKey is selected
     * again, and a missing or blank record selects row 1. A saved index beyond the rows now
     * present makes setSelectedIndex throw.
     */
    public void showSearchPosition()
    {
        for (int i = searchPosList.size() - 1; i >= 0; i--)
        {
            searchPosList.delete(i);
        }
        searchPosList.append("", null);

        for (int i = 1; i < GameConnection.gameState.seatCount(); i++)
        {
            searchPosList.append("" + searchCriteria[i] + "", null);
        }
        String selectStr = MessageParser.readSearchPos(gameKey);
        if (selectStr == null || selectStr.equals(""))
        {
            selectStr = "1";
        }
        searchPosList.setSelectedIndex(Integer.parseInt(selectStr), true);
        display.setCurrent(searchPosList);
        currentScreen = "searchpos";
    }

    /**
     * Builds a user list row from the playersByName entry. The nickname (field 1) is cut to six
     * characters plus "..", then gets "$" for a friend or "!" for a blocked user, then spaces,
     * then fields 6 and 2. The loop adds pad + 1 spaces, so the name part is always ten characters
     * wide: "abc$" (4) gets 6 spaces, and "abcdefgh" becomes "abcdef.." (8) and gets 2. The key
     * must be in playersByName.
     */
    public String formatUserRow(String key)
    {
        String entry[] = (String[]) GameConnection.playersByName.get(key);
        String title = entry[1];
        if (title.length() > 6)
        {
            title = title.substring(0, 6) + "..";
        }
        if (GameConnection.friendsList != null)
        {
            String marker = (String) GameConnection.friendsList.get(key);
            if (marker != null)
            {
                if (marker.equals("0"))
                {
                    title = title + "$";
                }
                if (marker.equals("1"))
                {
                    title = title + "!";
                }
            }
        }
        int pad = 9 - title.length();
        for (int k = 0; k <= pad; k++)
        {
            title = title + " ";
        }
        return title + entry[6] + "" + entry[2] + "";
    }

    /**
     * Adds a user who has just joined, but only if the current category filter accepts them. After
     * sorting, the loop finds the key's new index and inserts the row at that same index of
     * roomUserList, keeping rows and keys aligned. The key list changes even when roomUserList
     * does not exist.
     */
    public void addUserToList(String key)
    {
        if (GameConnection.isPlayerAllowed(key, categoryKeys[filterIndex]))
        {
            String title = formatUserRow(key);
            roomUserKeys.addElement(key);
            sortRoomUsers();
            for (int j = 0; j < roomUserKeys.size(); j++)
            {
                if (((String) roomUserKeys.elementAt(j)).equals(key) && roomUserList != null)
                {
                    roomUserList.insert(j, title, null);
                }
            }
        }
    }

    /**
     * Removes the first matching key and the list row at the same index, so the two stay aligned.
     * A name that is not listed changes nothing.
     */
    public void removeUserFromList(String name)
    {
        int size = roomUserKeys.size();
        for (int i = 0; i < size; i++)
        {
            if (name.equals(roomUserKeys.elementAt(i)))
            {
                if (roomUserList != null)
                {
                    roomUserList.delete(i);
                }
                roomUserKeys.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Opens the message box for a target: a user id, ids each ending in ";" from the group
     * command, "admin", or the value the say list passes. The title depends on chatMode, and
     * "admin" overrides it. The saved draft is put back. The target is kept in
     * GameConnection.chatTarget, which action 7 sends to.
     */
    public void openChatWith(String target)
    {
        initChatScreens();
        GameConnection.chatTarget = target;
        if (chatMode == 2)
        {
            messageBox.setTitle("");
        }
        else if (chatMode == 3)
        {
            messageBox.setTitle("");
        }
        else if (chatMode == 1)
        {
            messageBox.setTitle("" + GameConnection.chatTarget);
        }
        else if (chatMode == 0)
        {
            messageBox.setTitle("" + GameConnection.chatTarget);
        }
        if (target.equals("admin"))
        {
            messageBox.setTitle("");
        }
        messageBox.setString(chatDraft);
        display.setCurrent(messageBox);
    }

    /**
     * Shows a received message on the smiley canvas in text mode. The last two characters are cut
     * off, so "hi_3" gives icon 3 and text "hi"; the last one must be a digit, or parseInt throws.
     * The sender is kept for Reply. With asRoot false, Reply and Next are offered while more
     * messages wait in pendingEvents, otherwise Back and Reply. With asRoot true, no commands are
     * added.
     */
    public void showChatMessage(String nick, String msg, String title, boolean asRoot)
    {
        initChatScreens();
        SmileyCanvas.gridMode = false;
        // The last character of the message names its header icon
        if (msg != null && msg.length() >= 2)
        {
            SmileyCanvas.headerIcon =
                Integer.parseInt(msg.substring(msg.length() - 1, msg.length()));
            msg = msg.substring(0, msg.length() - 2);
        }

        chatScreen.startText(msg);
        GameConnection.messageSender = nick;
        SmileyCanvas.title = title;
        chatScreen.removeCommand(backCommand);
        chatScreen.removeCommand(replyCommand);
        chatScreen.removeCommand(nextMessageCommand);
        chatScreen.removeCommand(smileyBackCommand);
        chatScreen.removeCommand(insertSmileyCommand);
        if (!asRoot)
        {
            if (GameConnection.pendingEvents.size() != 0)
            {
                chatScreen.addCommand(replyCommand);
                chatScreen.addCommand(nextMessageCommand);
            }
            else
            {
                chatScreen.addCommand(backCommand);
                chatScreen.addCommand(replyCommand);
            }
        }
        ImageCache.switchCanvas(this, chatScreen);
    }

    /**
     * Redraws roomUserList from roomUserKeys. It deletes from the front until the list is empty,
     * then inserts each row with frame entry[11] + 1 of image "11", so avatar 0 uses frame 1. Each
     * key must still be in playersByName.
     */
    public void refreshUserList()
    {
        int size = roomUserList.size();
        for (int i = 0; i < size; i++)
        {
            roomUserList.delete(0);
        }
        for (int i = 0; i < roomUserKeys.size(); i++)
        {
            String key = (String) roomUserKeys.elementAt(i);
            String row = formatUserRow(key);
            String entry[] = (String[]) GameConnection.playersByName.get(key);
            roomUserList.insert(i, row, ImageCache.getImage("11", Integer.parseInt(entry[11]) + 1));
        }
    }

    /**
     * Returns true when the image is already stored, and releases the probing load again so memory
     * use does not change. Otherwise it shows progress as index * 100 / total (index 0 of 8 reads
     * 0%) and fetches "<width>_<height>/<key>.png". It returns true only if data arrived and
     * saveImage stored it. A downloaded image is saved, not loaded.
     */
    public boolean downloadImageFile(String key, byte mode, int total, int index)
    {
        if (!ImageCache.loadImage(key))
        {
            loadingScreen.showMessage("..正在下载数据包(" + index * 100 / total + "%)..");
            byte data[] = GameConnection.downloadResource(imageWidth + "_" + imageHeight + "/" + key + ".png");
            if (data != null && MessageParser.saveImage(data, key))
            {
                return true;
            }
            return false;
        }
        ImageCache.removeImage(key);
        return true;
    }

    public boolean loadImage(String key)
    {
        return ImageCache.loadImage(key);
    }

    public void releaseImage(String key)
    {
        ImageCache.removeImage(key);
    }

    /**
     * Fills the group recipient list with every player at the own table except the own user, all
     * checked. The own key is removed from the returned vector, with i stepped back so the next
     * key is still checked, and the vector then becomes currentItems. sendToGroupCommand reads it
     * by row index.
     */
    public void fillGroupList()
    {
        initFriendGroup();
        Vector players = GameConnection.gameState.getTableUsers(Integer.parseInt(GameConnection.tableId));
        for (int i = 0; i < players.size(); i++)
        {
            String key = (String) players.elementAt(i);
            if (GameConnection.userId.equals(key))
            {
                players.removeElementAt(i);
                i--;
            }
        }
        currentItems = players;
        int size = groupList.size();
        for (int i = 0; i < size; i++)
        {
            groupList.delete(0);
        }
        for (int i = 0; i < currentItems.size(); i++)
        {
            String key = (String) currentItems.elementAt(i);
            String entry[] = (String[]) GameConnection.playersByName.get(key);
            String label = entry[1];
            groupList.insert(i, label, ImageCache.getImage("11", Integer.parseInt(entry[11]) + 1));
            groupList.setSelectedIndex(i, true);
        }
    }

    /**
     * Lists the players of the own table in getTableUsers order and keeps that vector in
     * currentItems for handleSelection. GameConnection.tableId must hold a number, or parseInt
     * throws.
     */
    public void showTableUsers()
    {
        currentItems = null;
        currentItems = GameConnection.gameState.getTableUsers(Integer.parseInt(GameConnection.tableId));
        int size = tableUserList.size();
        for (int i = 0; i < size; i++)
        {
            tableUserList.delete(0);
        }
        for (int i = 0; i < currentItems.size(); i++)
        {
            String key = (String) currentItems.elementAt(i);
            String entry[] = (String[]) GameConnection.playersByName.get(key);
            String row = formatUserRow(key);
            tableUserList.insert(i, row, ImageCache.getImage("11", Integer.parseInt(entry[11]) + 1));
        }
        display.setCurrent(tableUserList);
        currentScreen = "tableuserlist";
    }

    public void showRoomUsers()
    {
        display.setCurrent(roomUserList);
        currentScreen = "roomuserlist";
    }

    /**
     * Entry point for every GameTask, running on the Timer's thread rather than the UI event
     * thread. NETWORK ticks go to GameConnection. COUNTDOWN ticks lower the dialog counter; at
     * zero they answer with the default carried in data ("1" means yes), otherwise they rewrite
     * the form text with the seconds left. ACTION runs the numbered step posted by postEvent or
     * scheduleEvent. Action numbers not listed do nothing.
     */
    public void onTask(int type, String data, Hashtable params)
    {
        if (type == GameTask.NETWORK)
        {
            GameConnection.handleTimer(type, data, params);
        }
        else if (type == GameTask.COUNTDOWN)
        {
            // With 10 seconds, the first tick one second after opening shows 9, and the tenth tick
            // reaches 0 and answers.
            boolean defaultAnswer = data.equals("1");
            countdown--;
            if (countdown <= 0)
            {
                handleConfirmation(defaultAnswer);
                if (countdownTimer != null)
                {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
            }
            else
            {
                if (messageForm.size() != 0)
                {
                    messageForm.delete(0);
                }
                messageForm.append(pendingMessage + " " + countdown);
            }
        }
        else if (type == GameTask.ACTION)
        {
            int action = Integer.parseInt(data);
            // Action 1 follows a yes to the download dialog. It fetches the package, saves the
            // proxy choice the same way checkDataPackages does, and moves the splash on.
            if (action == 1)
            {
                requestDataBatch();
                MessageParser.saveRecord(new byte[] {(byte) (Config.useProxy ? 1 : 0)}, "settings");
                loadingScreen.advanceStage();
            }
            else if (action == 2)
            {
                // Action 2 is posted by the login command after the fields have been checked.
                handleLogin();
            }
            else if (action == 7)
            {
                // Action 7 sends the text that sendMessageCommand stored, using the target and
                // mode openChatWith set. The draft is cleared here only for mode 2; for other
                // modes the 2013 result clears it. Resetting chatMode to 0 makes the next opening
                // a normal chat.
                String text = (String) pendingParams.get("");
                pendingParams.clear();
                GameConnection.sendTableMessage(GameConnection.chatTarget, text, chatMode);
                if (chatMode == 2)
                {
                    chatDraft = "";
                }
                chatMode = 0;
                handleBack();
            }
            else if (action == 9)
            {
                // Action 9 sends the profile update once validateUserInfo has passed.
                GameConnection.sendUpdateUser(regPasswordField.getString(), regRetypeField.getString(), nicknameField.getString(),
                                              sexChoice.getSelectedIndex(), avatarChoice.getSelectedIndex());
            }
            else if (action == 11)
            {
                GameConnection.sendBeginReply(confirmed);
            }
            else if (action == 12)
            {
                // Action 12 shows the send result from event 2013 as a banner. The "_1" supplies
                // the icon digit that paintScroll takes from the last character.
                String text = (String) pendingParams.get("");
                pendingParams.remove("");
                showScrollingText("", text + "_1");
            }
            else if (action == 14)
            {
                // Action 14 logs into the server row chosen in the server list. Fields 2, 0 and 1
                // of that row go to setLoginInfo, and then the room list for it is shown.
                String server[] = (String[]) pendingParams.get("");
                pendingParams.remove("");
                GameConnection.setLoginInfo(server[2], server[0], server[1]);
                showRoomList();
            }
            else if (action == 15)
            {
                // Action 15 asks to enter the room whose id handleSelection stored.
                String roomId = (String) pendingParams.get("");
                pendingParams.remove("");
                Hashtable request = new Hashtable();
                request.put("r", roomId);
                GameConnection.dispatchCommand("getInRoom", null, request);
            }
            else if (action == 16)
            {
                // Action 16 runs half a second after each alert and redraws the game canvas.
                if (gameCanvas != null)
                {
                    gameCanvas.requestRedraw();
                }
            }
            else if (action == 17)
            {
                // Action 17 fires scrollDuration after a banner started. It repaints so the banner
                // disappears, then starts the next queued banner, which schedules action 17 again.
                if (hallCanvas != null)
                {
                    hallCanvas.repaint();
                }
                if (gameCanvas != null)
                {
                    gameCanvas.requestRedraw();
                    gameCanvas.repaint();
                }
                if (pendingScrolls.size() != 0)
                {
                    String next[] = (String[]) pendingScrolls.elementAt(0);
                    if (next != null)
                    {
                        pendingScrolls.removeElementAt(0);
                        showScrollingText(next[0], next[1]);
                    }
                }
            }
            else if (action == 18)
            {
                // Actions 18 and 22 request rank lists for the selected game: mode 0 for the
                // general list, mode 1 for the current match.
                GameConnection.requestRankList(gameKey, (byte) 0, "");
            }
            else if (action == 19)
            {
                reloadData();
            }
            else if (action == 20)
            {
                GameConnection.joinMatch();
            }
            else if (action == 22)
            {
                GameConnection.requestRankList(gameKey, (byte) 1, GameConnection.matchId);
            }
            else if (action == 23)
            {
                showAlert("", "", null, AlertType.INFO, 3000);
            }
            else if (action == 24)
            {
                // Action 24 finishes exitApp. After a three-second wait it leaves the game, runs
                // destroyApp and ends the MIDlet; errors are ignored.
                try
                {
                    Thread.sleep(3000L);
                    GameConnection.leaveGame(true);
                    destroyApp(false);
                    notifyDestroyed();
                }
                catch (Exception e)
                {
                }
            }
            else if (action == 26)
            {
                // Actions 26 and 27 differ only in the flag passed to leaveGame.
                GameConnection.leaveGame(false);
            }
            else if (action == 27)
            {
                GameConnection.leaveGame(true);
            }
            else if (action == 28)
            {
                // Action 28 sends sitDown with the invitation parameters that event 5025 stored.
                GameConnection.dispatchCommand("sitDown", null, pendingParams);
            }
            else if (action == 29)
            {
                GameConnection.dispatchCommand("hand", null, null);
            }
            else if (action == 30)
            {
                GameConnection.dispatchCommand("standup", null, pendingParams);
            }
        }
    }

    /**
     * Runs the action after delay ms on a new Timer, so slow network steps stay off the UI event
     * thread. Each call starts its own Timer thread.
     */
    public void scheduleEvent(int action, int delay)
    {
        new Timer().schedule(new GameTask(this, GameTask.ACTION, "" + action, null), delay);
    }

    /**
     * With a 50 ms delay, the command handler that posts the action returns before the action
     * starts.
     */
    public void postEvent(int action)
    {
        scheduleEvent(action, 50);
    }

    /**
     * Checks the profile update inputs. A blank password or retype counts as not given, and a
     * given password that differs from the retype returns the mismatch message. The rest of the
     * result depends on whether the nickname is present and free of illegal characters and, if so,
     * on sex. updateSubmitCommand shows a non-empty result as a warning and posts action 9 only
     * for an empty one.
     */
    public String validateUserInfo(String password, String retype, String nickname, int sex, int avatar)
    {
        if (password == null || password.equals(""))
        {
            password = null;
        }
        if (retype == null || retype.equals(""))
        {
            retype = null;
        }
        if (password != null && !password.equals(retype))
        {
            return "密码不匹配！";
        }
        if (nickname != null && !nickname.equals("") && !MessageParser.hasIllegalChars(nickname))
        {
            if (sex == 0)
            {
                return "";
            }
            return "";
        }
        return "";
    }

    /**
     * Carries out the answer to the open dialog. The countdown timer is cancelled first so no tick
     * can answer a second time, and pendingAction picks the branch. countdown, pendingAction and
     * pendingMessage are reset afterwards, so a later call with no dialog open only cancels the
     * timer.
     */
    public void handleConfirmation(boolean accepted)
    {
        if (countdownTimer != null)
        {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // The answer is stored for action 11, which sends it. A yes also sets the canvas state to
        // "-1" before returning to the canvas.
        if (pendingAction.equals("askforbegin"))
        {
            confirmed = accepted;
            postEvent(11);
            if (accepted)
            {
                gameCanvas.applyState("-1");
            }
            gameCanvas.requestRedraw();
            ImageCache.switchCanvas(this, gameCanvas);
        }
        else if (pendingAction.equals("askforleave"))
        {
            // The dialog asks whether to keep waiting for a player who dropped out. Yes returns to
            // the game; no leaves through action 27 and stops the game loop.
            if (accepted)
            {
                gameCanvas.requestRedraw();
                gameCanvas.requestRedraw();
                ImageCache.switchCanvas(this, gameCanvas);
            }
            else
            {
                postEvent(27);
                loadingScreen.showMessage("");
                gameCanvas.stopLoop();
            }
        }
        else if (pendingAction.equals("leavegame"))
        {
            // A yes leaves the game through action 26; a no returns to the game screen.
            if (accepted)
            {
                postEvent(26);
                loadingScreen.showMessage("..等待退出游戏..");
                gameCanvas.stopLoop();
            }
            else
            {
                gameCanvas.requestRedraw();
                enterGameScreen();
            }
        }
        else if (pendingAction.equals("down"))
        {
            // The download offer from checkDataPackages: yes shows the splash and runs action 1,
            // no exits.
            if (accepted)
            {
                ImageCache.switchCanvas(this, loadingScreen);
                postEvent(1);
            }
            else
            {
                exitApp();
            }
        }
        else if (pendingAction.equals("toleaveother"))
        {
            // A yes sends the request for the table and seat selected on the hall canvas; both
            // answers return to the hall.
            if (accepted)
            {
                GameConnection.requestLeaveOther(GameConnection.roomId, "" + GameCanvas.selectedTable,
                                                 "" + SmileyRegistry.selectedSeat);
            }
            enterHall();
        }
        else if (pendingAction.equals("invite"))
        {
            // A yes sits down at the inviting table through action 28; both answers return to the
            // hall.
            if (accepted)
            {
                postEvent(28);
                enterHall();
            }
            else
            {
                enterHall();
            }
        }
        else if (pendingAction.equals("newmatch"))
        {
            // A yes joins the match offered by event 5064 through action 20.
            if (accepted)
            {
                postEvent(20);
            }
            enterHall();
        }
        else if (pendingAction.equals("con_closefriend"))
        {
            // A yes records the requester locally as relation "2". Either way the 9060 reply tells
            // the server the answer, with a=1 for yes and a=2 for no.
            String friend = (String) pendingParams.get("friend");
            if (accepted)
            {
                GameConnection.friendsList.remove(friend);
                GameConnection.friendsList.put(friend, "2");
            }
            GameConnection.sendIdCommand("9060?a=" + (accepted ? "1" : "2") + "&u=" + friend + "&\n", 9999);
            handleBack();
        }
        else if (pendingAction.startsWith("game"))
        {
            // Any tag starting with "game" belongs to the game canvas, which receives the tag and
            // the answer.
            gameCanvas.onNotice(pendingAction, accepted);
            enterGameScreen();
            gameCanvas.requestRedraw();
        }
        countdown = -1;
        pendingAction = "";
        pendingMessage = "";
    }

    /**
     * Fills the detail form for a user and picks its action commands; showUserDetailScreen must
     * follow to show it. For anyone but the own user, chat and whisper are always offered, and
     * invite only when the target's status (field 7) is below 3 and the own status is 2 or 3. The
     * relation picks the toggles: a friend ("0") gets unmark and block, a blocked user ("1") gets
     * mark and unblock, and anything else gets mark and block.
     */
    public void showUserDetail(String user)
    {
        buildUserDetailForm();
        selectedUser = user;
        userDetailForm.removeCommand(markFriendCommand);
        userDetailForm.removeCommand(blockUserCommand);
        userDetailForm.removeCommand(unmarkFriendCommand);
        userDetailForm.removeCommand(unblockCommand);
        userDetailForm.removeCommand(inviteCommand);
        userDetailForm.removeCommand(chatCommand);
        userDetailForm.removeCommand(whisperCommand);
        if (!user.equals(GameConnection.userId))
        {
            String target[] = (String[]) GameConnection.playersByName.get(user);
            String self[] = (String[]) GameConnection.playersByName.get(GameConnection.userId);
            if (target != null && Integer.parseInt(target[7]) < 3
                && (Integer.parseInt(self[7]) == 3 || Integer.parseInt(self[7]) == 2))
            {
                userDetailForm.addCommand(inviteCommand);
            }
            userDetailForm.addCommand(chatCommand);
            userDetailForm.addCommand(whisperCommand);
            String relation = (String) GameConnection.friendsList.get(user);
            if (relation != null && !relation.equals(""))
            {
                if (relation.equals("0"))
                {
                    userDetailForm.addCommand(unmarkFriendCommand);
                    userDetailForm.addCommand(blockUserCommand);
                }
                else if (relation.equals("1"))
                {
                    userDetailForm.addCommand(markFriendCommand);
                    userDetailForm.addCommand(unblockCommand);
                }
                else
                {
                    userDetailForm.addCommand(markFriendCommand);
                    userDetailForm.addCommand(blockUserCommand);
                }
            }
            else
            {
                userDetailForm.addCommand(markFriendCommand);
                userDetailForm.addCommand(blockUserCommand);
            }
        }
        String entry[] = (String[]) GameConnection.playersByName.get(user);
        int winScore = 0;
        int loseScore = 0;
        if (entry != null)
        {
            // The avatar from image "10" goes in at index 0, and the text item is appended after
            // it. clearUserDetail expects this layout.
            loadImage("10");
            userDetailForm.insert(0, new ImageItem(null, ImageCache.getImage("10", Integer.parseInt(entry[11]) + 1), ImageItem.LAYOUT_NEWLINE_AFTER, null));
            releaseImage("10");
            String self[] = (String[]) GameConnection.playersByName.get(GameConnection.userId);
            if (self != null)
            {
                // Preview of the points for a win and a loss against this user, from field 2 of
                // both entries. A target score of 1500 against an own score of 1000 gives 1500 *
                // 20 / 1000 = 30 and -(1000 * 20 / 1500) = -13. The preview is added only when
                // both are non-zero.
                winScore = Integer.parseInt(entry[2]) * 20 / Integer.parseInt(self[2]);
                loseScore = Integer.parseInt(self[2]) * 20 / Integer.parseInt(entry[2]) * -1;
            }
            String relation = (String) GameConnection.friendsList.get(entry[0]);
            String relationName;
            if (relation != null && !relation.equals(""))
            {
                // The stored relation is a number that indexes GameConnection.friendTypes. No
                // relation is shown for the own user.
                relationName = GameConnection.friendTypes[Integer.parseInt(relation)];
            }
            else
            {
                relationName = "";
            }
            if (user.equals(GameConnection.userId))
            {
                relationName = "";
            }
            pendingMessage = "" + entry[0] + "(" + GameConnection.statusNames[Integer.parseInt(entry[7])] + ")\n"
                             + "" + relationName + "\n" + "" + entry[1] + "\n" + "" + entry[6] + "\n"
                             + "" + entry[2] + "\n" + "" + entry[3] + "\n" + "" + entry[4] + "\n"
                             + "" + entry[5] + "%\n" + "" + entry[8] + "\n" + "" + entry[9] + "%";
            // Field 12 is added only for a status above 1.
            if (Integer.parseInt(entry[7]) > 1)
            {
                pendingMessage = pendingMessage + "" + entry[12];
            }
            if (!user.equals(GameConnection.userId) && winScore != 0 && loseScore != 0)
            {
                pendingMessage = pendingMessage + "\n对局积分情况将是\n胜一局：" + winScore + "" + loseScore;
            }
        }
        else
        {
            // A user no longer in playersByName gets only the has-left text.
            pendingMessage = "用户已经离开";
        }
        infoItem = null;
        // The whole text goes in the StringItem's label, with no value text.
        infoItem = new StringItem(pendingMessage, "");
        userDetailForm.append(infoItem);
    }

    /**
     * Chooses the Back target from the screen the view was opened from, before currentScreen
     * becomes "userdetail". The targets are the hall's table view when its detail mode is on, the
     * room user list, or the table user list. Opened from any other screen, the view gets no back
     * command.
     */
    public void showUserDetailScreen()
    {
        buildUserDetailForm();
        userDetailForm.removeCommand(backToTableUsersCommand);
        userDetailForm.removeCommand(backToRoomUsersCommand);
        userDetailForm.removeCommand(backToTableCommand);
        if (currentScreen.equals("roomhall") && GameCanvas.detail)
        {
            userDetailForm.addCommand(backToTableCommand);
        }
        else if (currentScreen.equals("roomuserlist"))
        {
            userDetailForm.addCommand(backToRoomUsersCommand);
        }
        else if (currentScreen.equals("tableuserlist"))
        {
            userDetailForm.addCommand(backToTableUsersCommand);
        }
        display.setCurrent(userDetailForm);
        currentScreen = "userdetail";
    }

    /**
     * Shows a yes/no question on messageForm. Open chat is closed first, the old text item and
     * commands are replaced, and the given labels become a new confirm (SCREEN) and cancel (BACK)
     * command. With seconds above 0, the text ends with the count, and a new timer ticks every
     * second starting one second later; onTask answers defaultYes when the count reaches 0. With 0
     * or less, the dialog waits for the user.
     */
    public void showCountdownDialog(String title, String message, String yesLabel, String noLabel, String action,
                                    boolean defaultYes, int seconds)
    {
        closeChat();
        pendingMessage = message;
        countdown = seconds;
        pendingAction = action;
        messageForm.setTitle(title);
        if (messageForm.size() != 0)
        {
            messageForm.delete(0);
        }
        messageForm.append(message + " " + (seconds > 0 ? "" + seconds : ""));
        if (confirmCommand != null)
        {
            messageForm.removeCommand(confirmCommand);
        }
        if (cancelCommand != null)
        {
            messageForm.removeCommand(cancelCommand);
        }
        confirmCommand = new Command(yesLabel, 1, 1);
        cancelCommand = new Command(noLabel, 2, 2);
        messageForm.addCommand(cancelCommand);
        messageForm.addCommand(confirmCommand);
        display.setCurrent(messageForm);
        if (seconds > 0)
        {
            if (countdownTimer != null)
            {
                countdownTimer.cancel();
            }
            countdownTimer = new Timer();
            GameTask task = new GameTask(this, GameTask.COUNTDOWN, defaultYes ? "1" : "0", null);
            countdownTimer.scheduleAtFixedRate(task, 1000L, 1000L);
        }
    }

    /**
     * Rebuilds the hall canvas menu. Every hall command is removed first, so adding never doubles
     * one. In table detail mode the menu offers Back plus at most one seat action for the selected
     * table and seat. Otherwise it offers the hall menu, with the match rank download only while
     * in a match or after playing in one.
     */
    public void updateGameMenuCommands()
    {
        if (hallCanvas != null)
        {
            hallCanvas.removeCommand(hallBackCommand);
            hallCanvas.removeCommand(updateUserInfoCommand);
            hallCanvas.removeCommand(downloadRankCommand);
            hallCanvas.removeCommand(downloadMatchCommand);
            hallCanvas.removeCommand(enterTableCommand);
            hallCanvas.removeCommand(sayCommand);
            hallCanvas.removeCommand(allUsersCommand);
            hallCanvas.removeCommand(userCategoryCommand);
            hallCanvas.removeCommand(adminChatCommand);
            hallCanvas.removeCommand(searchPosCommand);
            hallCanvas.removeCommand(friendListCommand);
            hallCanvas.removeCommand(serverListCommand);
            hallCanvas.removeCommand(roomListCommand);
            hallCanvas.removeCommand(exitCommand);
            hallCanvas.removeCommand(standUpCommand);
            hallCanvas.removeCommand(sitDownCommand);
            hallCanvas.removeCommand(askLeaveCommand);
            hallCanvas.removeCommand(spectateCommand);
            if (GameCanvas.detail)
            {
                hallCanvas.addCommand(hallBackCommand);
                String result[] = GameConnection.gameState.getSlot(GameCanvas.selectedTable, SmileyRegistry.selectedSeat);
                // The condition reads (seat taken) || (table playing), since && binds tighter. For
                // a taken seat or a table in play: the own seat gives stand up, another player at
                // the own table gives ask to leave, and a seat whose field 1 is above 3 gives
                // spectate. An empty seat at an idle table gives sit down.
                if (result != null && !result[0].equals("") || GameConnection.gameState.isPlaying(GameCanvas.selectedTable))
                {
                    if (result != null)
                    {
                        if (result[0].equals(GameConnection.userId))
                        {
                            hallCanvas.addCommand(standUpCommand);
                        }
                        else if (!GameConnection.tableId.equals("")
                                 && GameConnection.tableId.equals("" + GameCanvas.selectedTable))
                        {
                            hallCanvas.addCommand(askLeaveCommand);
                        }
                        else if (Integer.parseInt(result[1]) > 3)
                        {
                            hallCanvas.addCommand(spectateCommand);
                        }
                    }
                }
                else
                {
                    hallCanvas.addCommand(sitDownCommand);
                }
            }
            else
            {
                hallCanvas.addCommand(exitCommand);
                hallCanvas.addCommand(serverListCommand);
                hallCanvas.addCommand(roomListCommand);
                hallCanvas.addCommand(updateUserInfoCommand);
                hallCanvas.addCommand(searchPosCommand);
                hallCanvas.addCommand(downloadRankCommand);
                if (GameConnection.inMatch || GameConnection.matchPlayed > 0)
                {
                    hallCanvas.addCommand(downloadMatchCommand);
                }
                hallCanvas.addCommand(friendListCommand);
                hallCanvas.addCommand(userCategoryCommand);
                hallCanvas.addCommand(adminChatCommand);
                hallCanvas.addCommand(allUsersCommand);
                hallCanvas.addCommand(enterTableCommand);
                hallCanvas.addCommand(sayCommand);
            }
        }
    }

    /**
     * Commands and layout are refreshed before the canvas is shown, and serviceRepaints makes the
     * paint finish before currentScreen changes.
     */
    public void enterHall()
    {
        updateGameMenuCommands();
        hallCanvas.updateLayout();
        ImageCache.switchCanvas(this, hallCanvas);
        hallCanvas.repaint();
        hallCanvas.serviceRepaints();
        currentScreen = "roomhall";
    }

    public void showSayList()
    {
        display.setCurrent(saySelectList);
        currentScreen = "say";
    }

    /**
     * Shows the ranking in friendList, from currentItems as event 9083 parsed them. Each row but
     * the last shows position i + 1, a "*" on the own row, the name (field 1), and either the
     * score (field 3) or, for match ranks, the win rate field4 * 100 / (field4 + field5), so 30
     * wins and 10 losses give 75%. The own row falls back on the last element's fields 1 and 2.
     */
    public void showRankList()
    {
        if (GameConnection.rankType == 0)
        {
            friendList.setTitle("");
        }
        else
        {
            friendList.setTitle("");
        }
        int size = friendList.size();
        for (int i = 0; i < size; i++)
        {
            friendList.delete(0);
        }
        boolean selfListed = false;
        for (int i = 0; i < currentItems.size() - 1; i++)
        {
            String marker = "";
            String rank[] = (String[]) currentItems.elementAt(i);

            if (GameConnection.userId.equals(rank[0]))
            {
                marker = "*";
                selfListed = true;
            }
            String label = "[" + (i + 1) + marker + "] " + rank[1];
            if (GameConnection.rankType == 0)
            {
                label = label + " " + rank[3];
            }
            else
            {
                label = label + " "
                        + Integer.parseInt(rank[4]) * 100 / (Integer.parseInt(rank[4]) + Integer.parseInt(rank[5]))
                        + "%";
            }
            friendList.insert(i, label, ImageCache.getImage("11", Integer.parseInt(rank[2]) + 1));
        }

        // The last row holds the own entry when it is not in the listed top rows
        if (!selfListed)
        {
            String rank[] = (String[]) currentItems.elementAt(currentItems.size() - 1);
            String label = "[" + rank[1] + "*] " + GameConnection.nickname + " " + rank[2];
            friendList.insert(currentItems.size() - 1, label, ImageCache.getImage("11", GameConnection.avatar + 1));
        }

        display.setCurrent(friendList);
        currentScreen = "playorder";
    }

    /**
     * Lists online friends from GameConnection.fetchOnlineFriends in friendList, with their rows
     * in currentItems. With no friends it shows a warning and leaves both the display and
     * currentScreen as they were, though the list has already been cleared.
     */
    public void showFriendList()
    {
        friendList.setTitle("");
        int size = friendList.size();
        for (int i = 0; i < size; i++)
        {
            friendList.delete(0);
        }
        currentItems = GameConnection.fetchOnlineFriends();
        for (int i = 0; i < currentItems.size(); i++)
        {
            String current[] = (String[]) currentItems.elementAt(i);
            String standing = current[3].equals("") ? "" : "";
            String label = current[1] + " " + standing;
            friendList.insert(i, label, ImageCache.getImage("11", Integer.parseInt(current[5]) + 1));
        }

        if (currentItems.size() == 0)
        {
            showAlert("", "对不起，你目前没有好友！", null, AlertType.WARNING, 2000);
        }
        else
        {
            display.setCurrent(friendList);
            currentScreen = "friendlist";
        }
    }

    /**
     * Lets the user choose the data connection; row 1 means proxy, as handleSelection reads it.
     * Back is offered only when a settings record exists, so on a first run a choice must be made.
     * The stored byte is selected, or Config.useProxy when there is no record. Confirming goes
     * through handleSelection, which runs the data package check again.
     */
    public void showConnectionSettings()
    {
        byte currentSettings[] = MessageParser.readRecord("settings");
        if (connectionForm == null)
        {
            connectionForm = new Form("");
            connectionChoice = new ChoiceGroup("数据连接方式", ChoiceGroup.EXCLUSIVE);
            connectionChoice.append("", null);
            connectionChoice.append("", null);
            connectionForm.append(connectionChoice);
            connectionForm.append("");
            connectionForm.addCommand(selectItemCommand);
            connectionForm.setCommandListener(this);
        }
        connectionForm.removeCommand(backCommand);
        if (currentSettings != null)
        {
            connectionChoice.setSelectedIndex(currentSettings[0], true);
            connectionForm.addCommand(backCommand);
        }
        else
        {
            connectionChoice.setSelectedIndex(Config.useProxy ? 1 : 0, true);
        }
        display.setCurrent(connectionForm);
        currentScreen = "";
    }

    /**
     * Builds the hall screens if needed and lists the servers. The label is field 7 and the icon
     * comes from field 5 through StringUtil.iconKey. When field 3 is not "0", a count follows in
     * parentheses, capped at field 4: 120 against 100 shows 100.
     */
    public void showServerList()
    {
        initHallScreens();
        int size = serverList.size();
        for (int i = 0; i < size; i++)
        {
            serverList.delete(0);
        }
        currentItems = GameConnection.fetchServers("");
        for (int i = 0; i < currentItems.size(); i++)
        {
            String current[] = (String[]) currentItems.elementAt(i);
            String label = current[7];
            if (!current[3].equals("0"))
            {
                boolean exceedsTotal = Integer.parseInt(current[3]) > Integer.parseInt(current[4]);
                String value = exceedsTotal ? current[4] : current[3];
                String count = label + " (" + value + "";
                if (Integer.parseInt(current[3]) >= Integer.parseInt(current[4]))
                {
                    count = count + "";
                }
                label = count + ")";
            }
            serverList.insert(i, label,
                              ImageCache.getImage(StringUtil.iconKey(current[5]), -1));
        }

        display.setCurrent(serverList);
        currentScreen = "serverlist";
    }

    /**
     * Does nothing until setLoginInfo has set a host. Otherwise it lists that host's rooms: the
     * name is field 4, and the count (field 1) is capped at the capacity (field 2) as for servers.
     * Rooms have no icon.
     */
    public void showRoomList()
    {
        String selId = GameConnection.getHost();
        if (selId == null || selId.equals(""))
        {
            return;
        }

        int size = roomList.size();
        for (int i = 0; i < size; i++)
        {
            roomList.delete(0);
        }

        currentItems = GameConnection.fetchRooms(selId);
        for (int i = 0; i < currentItems.size(); i++)
        {
            String cur[] = (String[]) currentItems.elementAt(i);
            String label = cur[4];
            if (!cur[1].equals("0"))
            {
                boolean exceedsTotal = Integer.parseInt(cur[1]) > Integer.parseInt(cur[2]);
                String shown = exceedsTotal ? cur[2] : cur[1];
                String count = label + " (" + shown + "";
                if (Integer.parseInt(cur[1]) >= Integer.parseInt(cur[2]))
                {
                    count = count + "";
                }
                label = count + ")";
            }
            roomList.insert(i, label, null);
        }
        display.setCurrent(roomList);
        currentScreen = "roomlist";
    }

    /**
     * Runs as action 2, off the UI thread. It sends the typed name and password with the device id
     * and acts on the response code. A "v" parameter carries a version notice, and "c" equal to
     * "0" marks this version as unusable. The "&v=" tail is cut from data before the timestamp is
     * read from character 4 to the end.
     */
    public void handleLogin()
    {
        int keepVersion = 1;
        String id = usernameField.getString();
        String password = passwordField.getString();

        String rsp = GameConnection.requestLogin(id, password, MessageParser.deviceId());
        String data = rsp == null ? "" : rsp;

        int code = MessageParser.getCode(data);

        String message = "";
        if (MessageParser.getParam(data, "v") != null)
        {
            String v = MessageParser.getParam(data, "v");
            String head = "目前大厅版本已升级至" + v + "\n";
            String text;
            if (MessageParser.getParam(data, "c").equals("0"))
            {
                showLoginScreen();
                text = head + "此版本已不能使用\n";
                keepVersion = 0;
            }
            else
            {
                text = head + "此版本尚可使用\n";
            }
            message = text + MessageParser.getParam(data, "i");

            int j = rsp.indexOf("&v=");
            if (j != -1)
            {
                data = rsp.substring(0, j);
            }
        }
        // Codes 9000 and 9001 mean success. The timestamp becomes lastActivity, the login is
        // saved, and the server list replaces the login form, which is then dropped. A version
        // notice follows as an alert, shown over a rebuilt login form when the version is
        // unusable.
        if (code == 9000 || code == 9001)
        {
            GameConnection.lastActivity = MessageParser.parseLong(data, 4, data.length());
            GameConnection.userId = id;
            MessageParser.saveLogin(id, password, "" + GameConnection.lastActivity);

            showServerList();
            clearLoginForm();
            if (!message.equals(""))
            {
                if (keepVersion == 0)
                {
                    showLoginScreen();
                }
                showAlert("", message, null, AlertType.WARNING, 3000);
            }
        }
        // Codes 9002 and 9003 keep the user on the login screen, with a warning over that form.
        if (code == 9002)
        {
            showLoginScreen();
            showAlertOn("", "",
                        null, AlertType.WARNING, 2000, loginForm);
        }

        if (code == 9003)
        {
            showLoginScreen();
            showAlertOn("", "用户已经登录！",
                        null, AlertType.WARNING, 2000, loginForm);
        }

        // Code 9026 rejoins a game in progress. The "s", "g" and "p" parameters go to
        // setLoginInfo, the game named by "gn" is selected, and restart_game is dispatched.
        if (code == 9026)
        {
            GameConnection.userId = id;
            String host = MessageParser.getParam(data, "s");
            String sArg = MessageParser.getParam(data, "g");
            String t1 = MessageParser.getParam(data, "p");
            selectGame(MessageParser.getParam(data, "gn"));
            GameConnection.setLoginInfo(host, sArg, t1);
            GameConnection.dispatchCommand("restart_game", null, null);
            showAlert("", "",
                      null, AlertType.WARNING, 2000);
            clearLoginForm();
        }
    }

    /**
     * Handles commands from every screen this class listens to. The checks are separate ifs rather
     * than an else chain, but each Command is a distinct object, so one command runs one branch;
     * Back and the about Back share a branch, as do room-list Back and the server list command.
     */
    public void commandAction(Command command, Displayable screen)
    {
        if (command == returnCommand)
        {
            display.setCurrent(returnScreen);
        }
        // Both fields must be filled and contain only letters or digits before action 2 is posted;
        // the network login then runs in handleLogin.
        if (command == loginSubmitCommand)
        {
            String id = usernameField.getString();
            String pwd = passwordField.getString();
            MessageParser.deviceId();
            if (!id.equals("") && !pwd.equals(""))
            {
                if (MessageParser.isAlphanumeric(id) && MessageParser.isAlphanumeric(pwd))
                {
                    loadingScreen.showMessage("");
                    postEvent(2);
                }
                else
                {
                    showAlert("", "用户名和密码必须是字母或数字！", null, AlertType.WARNING, 2000);
                }
            }
            else
            {
                showAlert("", "用户名或密码不能为空！", null, AlertType.WARNING, 2000);
            }
        }
        if (command == cancelCommand)
        {
            handleConfirmation(false);
        }
        if (command == confirmCommand)
        {
            handleConfirmation(true);
        }
        if (command == exitCommand)
        {
            exitApp();
        }
        // Switching to the room or server list first leaves the current room through
        // leaveGame(true).
        if (command == roomListCommand)
        {
            GameConnection.leaveGame(true);
            showRoomList();
        }
        if (command == roomListBackCommand || command == serverListCommand)
        {
            GameConnection.leaveGame(true);
            showServerList();
        }
        if (command == nextMessageCommand)
        {
            showNextMessage();
        }
        if (command == replyCommand)
        {
            openChatWith(GameConnection.messageSender);
        }
        // Relies on currentItems still holding the rows showFriendList loaded. Field 0 of the
        // chosen row is the id to chat with.
        if (command == chatFriendCommand)
        {
            int index = friendList.getSelectedIndex();
            String current[] = (String[]) currentItems.elementAt(index);
            if (current != null)
            {
                openChatWith(current[0]);
            }
        }
        if (command == updateUserInfoCommand)
        {
            showUpdateUserForm();
        }
        // Implicit lists send List.SELECT_COMMAND when a row is picked. On the friend list it
        // shows details of a friend whose server field 3 is set; everywhere else it goes to
        // handleSelection, as selectItemCommand does.
        if (command == List.SELECT_COMMAND)
        {
            if (currentScreen.equals("friendlist"))
            {
                int index = friendList.getSelectedIndex();
                String current[] = (String[]) currentItems.elementAt(index);
                if (current != null && !current[3].equals(""))
                {
                    String text = "" + current[0] + "" + current[1] + "" + current[2] + "\n所在服务器：" + current[3] + "" + current[4];
                    showAlert("", text, null, AlertType.INFO, Alert.FOREVER);
                }
            }
            else
            {
                handleSelection();
            }
        }
        if (command == hallBackCommand)
        {
            hallCanvas.showGrid();
        }
        if (command == backToTableCommand)
        {
            clearUserDetail();
            hallCanvas.showTable();
        }
        // Resets the filter to all users and rebuilds, sorts and redraws the room user list before
        // showing it.
        if (command == allUsersCommand)
        {
            filterIndex = 0;
            roomUserList.setTitle(categoryNames[filterIndex]);
            filterUsers(categoryKeys[filterIndex]);
            sortRoomUsers();
            refreshUserList();
            showRoomUsers();
        }
        if (command == backToGameCommand)
        {
            gameCanvas.requestRedraw();
            enterGameScreen();
        }
        if (command == listBackCommand)
        {
            enterHall();
        }
        if (command == searchPosCommand)
        {
            showSearchPosition();
        }
        // Stores the chosen index for this game; showSearchPosition reads it back.
        if (command == saveSearchPosCommand)
        {
            int index = searchPosList.getSelectedIndex();
            MessageParser.saveSearchPos("" + index, gameKey);
            showAlertOn("", "设置保存成功\n请按*键进行查找", null, AlertType.INFO, 3000, hallCanvas);
        }
        if (command == backToTableUsersCommand)
        {
            clearUserDetail();
            display.setCurrent(tableUserList);
            currentScreen = "tableuserlist";
        }
        if (command == backToRoomUsersCommand)
        {
            clearUserDetail();
            showRoomUsers();
        }
        // Puts the smiley canvas into grid mode, with commands to go back to the message box or
        // insert the highlighted smiley.
        if (command == smileyCommand)
        {
            chatScreen.removeCommand(backCommand);
            chatScreen.removeCommand(replyCommand);
            chatScreen.removeCommand(nextMessageCommand);
            chatScreen.addCommand(smileyBackCommand);
            chatScreen.addCommand(insertSmileyCommand);
            SmileyCanvas.gridMode = true;
            ImageCache.switchCanvas(this, chatScreen);
        }
        if (command == markFriendCommand)
        {
            GameConnection.changeRelation(selectedUser, "0");
        }
        if (command == blockUserCommand)
        {
            GameConnection.changeRelation(selectedUser, "1");
        }
        // Unmark and unblock both set the relation to "-1".
        if (command == unmarkFriendCommand)
        {
            GameConnection.changeRelation(selectedUser, "-1");
        }
        if (command == unblockCommand)
        {
            GameConnection.changeRelation(selectedUser, "-1");
        }
        if (command == userCategoryCommand)
        {
            showRoomUserSetup();
        }
        if (command == sayCommand)
        {
            showSayList();
        }
        if (command == enterTableCommand)
        {
            SmileyRegistry.selectedSeat = 1;
            hallCanvas.showTable();
        }
        if (command == downloadMatchCommand)
        {
            loadingScreen.showMessage("..下载比赛数据..");
            postEvent(22);
        }
        if (command == downloadRankCommand)
        {
            loadingScreen.showMessage("..下载排行数据..");
            postEvent(18);
        }
        if (command == inviteCommand)
        {
            GameConnection.inviteUser(selectedUser);
            clearUserDetail();
            enterHall();
        }
        if (command == friendListCommand)
        {
            showFriendList();
        }
        // Joins field 0 of each checked row, each followed by ";": two checked rows give "a;b;".
        // The rows match currentItems as fillGroupList left it.
        if (command == sendToGroupCommand)
        {
            String targets = "";
            boolean flags[] = new boolean[groupList.size()];
            groupList.getSelectedFlags(flags);
            for (int i = 0; i < flags.length; i++)
            {
                if (flags[i])
                {
                    String key = (String) currentItems.elementAt(i);
                    String entry[] = (String[]) GameConnection.playersByName.get(key);
                    targets = targets + entry[0] + ";";
                }
            }
            openChatWith(targets);
        }
        if (command == smileyBackCommand)
        {
            display.setCurrent(messageBox);
        }
        // Turns the highlighted cell, counted from 1, into a two-digit code from a string of codes
        // spaced four characters apart. Selection 5 takes characters 16 and 17 and appends "+05".
        if (command == insertSmileyCommand)
        {
            appendToMessageBox("+" + "01  02  03  04  05  06  07  08  09  10  11  12  13  14  15  16  17  18  19  20  21  22  23  24  25  26  27  28  29  30  31  32  33  ".substring((chatScreen.selection - 1) * 4, (chatScreen.selection - 1) * 4 + 2));
        }
        if (command == chatCommand)
        {
            chatMode = 0;
            openChatWith(selectedUser);
        }
        if (command == adminChatCommand)
        {
            openChatWith("admin");
        }
        if (command == whisperCommand)
        {
            chatMode = 1;
            openChatWith(selectedUser);
        }
        // The text must be non-empty and free of illegal characters. It is stored for action 7,
        // which sends it.
        if (command == sendMessageCommand)
        {
            if (!messageBox.getString().equals("") && !MessageParser.hasIllegalChars(messageBox.getString()))
            {
                pendingParams.clear();
                pendingParams.put("", messageBox.getString());
                loadingScreen.showMessage("..正在发送消息..");
                postEvent(7);
            }
            else
            {
                showAlert("", "不能为空或者存在不合法的字符！", null, AlertType.INFO, 2000);
            }
        }
        if (command == backCommand || command == aboutBackCommand)
        {
            clearAboutScreen();
            handleBack();
        }
        // Sitting down is refused while a match is set and the user is not taking part in it.
        if (command == sitDownCommand)
        {
            if (!GameConnection.matchId.equals("") && !GameConnection.inMatch)
            {
                showAlert("", "对不起，你未参加比赛或者比赛盘数已满！", null, AlertType.INFO, 3000);
            }
            else
            {
                hallCanvas.sitDown();
            }
        }
        if (command == standUpCommand)
        {
            hallCanvas.standUp();
        }
        if (command == askLeaveCommand)
        {
            hallCanvas.askLeave();
        }
        if (command == spectateCommand)
        {
            // Spectating is refused at stage 3, as the alert text explains.
            if (GameConnection.gameStage != 3)
            {
                hallCanvas.spectate();
            }
            else
            {
                showAlert("", "对不起，举手以后不能观战！", null, AlertType.INFO, 3000);
            }
        }
        // registerUser returns error text, which is shown as it is; an empty result means the
        // account was created.
        if (command == registerCommand)
        {
            String result = GameConnection.registerUser(regUsernameField.getString(), regPasswordField.getString(),
                                                    regRetypeField.getString(), nicknameField.getString(),
                                                    sexChoice.getSelectedIndex(), avatarChoice.getSelectedIndex());
            if (!result.equals(""))
            {
                showAlert("", result, null, AlertType.INFO, 3000);
            }
            else
            {
                showAlert("", "恭喜，注册成功", null, AlertType.INFO, 3000);
            }
        }
        if (command == updateSubmitCommand)
        {
            String result = validateUserInfo(regPasswordField.getString(), regRetypeField.getString(),
                                             nicknameField.getString(), sexChoice.getSelectedIndex(),
                                             avatarChoice.getSelectedIndex());
            if (!result.equals(""))
            {
                showAlert("", result, null, AlertType.WARNING, 2000);
            }
            else
            {
                loadingScreen.showMessage("");
                postEvent(9);
            }
        }
        if (command == selectItemCommand)
        {
            handleSelection();
        }
        // The connection is closed before the login screen comes back.
        if (command == backToLoginCommand)
        {
            GameConnection.disconnect();
            showLoginScreen();
        }
    }

    /**
     * Acts on the highlighted row of the list that currentScreen names.
     */
    public void handleSelection()
    {
        if (currentScreen.equals("say"))
        {
            int index = saySelectList.getSelectedIndex();
            // Rows 0 and 1 open a message in modes 2 and 3 with no single target. Row 2 shows all
            // room users and marks the screen "saylist", where picking a user opens a chat with
            // that user instead of the detail view.
            if (index == 0)
            {
                chatMode = 2;
                openChatWith("");
            }
            else if (index == 1)
            {
                chatMode = 3;
                openChatWith("");
            }
            else
            {
                filterIndex = 0;
                roomUserList.setTitle("");
                filterUsers(categoryKeys[filterIndex]);
                sortRoomUsers();
                refreshUserList();
                showRoomUsers();
                currentScreen = "saylist";
            }
        }
        else if (currentScreen.equals("roomusersetup"))
        {
            // The row index goes straight into categoryKeys and categoryNames and is kept in
            // filterIndex for users who join later.
            int index = roomSetupList.getSelectedIndex();
            filterUsers(categoryKeys[index]);
            sortRoomUsers();
            refreshUserList();
            filterIndex = index;
            roomUserList.setTitle(categoryNames[index]);
            showRoomUsers();
        }
        else if (currentScreen.equals("tableuserlist"))
        {
            int index = tableUserList.getSelectedIndex();
            showUserDetail(((String) currentItems.elementAt(index)));
            showUserDetailScreen();
        }
        else if (currentScreen.equals("roomuserlist") || currentScreen.equals("saylist"))
        {
            // The row index maps to the user key through roomUserKeys, which is kept aligned with
            // the list.
            int index = roomUserList.getSelectedIndex();
            String key = (String) roomUserKeys.elementAt(index);
            if (currentScreen.equals("saylist"))
            {
                openChatWith(key);
            }
            else
            {
                showUserDetail(key);
                showUserDetailScreen();
            }
        }
        else if (currentScreen.equals("serverlist"))
        {
            int index = serverList.getSelectedIndex();
            String current[] = (String[]) currentItems.elementAt(index);
            // A server is refused when its game (field 5) is not in this client, or when its count
            // (field 3) has reached its capacity (field 4). Otherwise the row goes to action 14
            // through pendingParams.
            if (!selectGame(current[5]))
            {
                String text = "对不起，你的客户端不支持此游戏，请下载相应的客户端！";
                showAlert("", text, null, AlertType.INFO, 2000);
            }
            else if (Integer.parseInt(current[3]) >= Integer.parseInt(current[4]))
            {
                showAlert("", "服务器人数已满", null, AlertType.INFO, 2000);
            }
            else
            {
                loadingScreen.showMessage("" + current[7] + "]..");
                pendingParams.clear();
                pendingParams.put("", current);
                postEvent(14);
            }
        }
        else if (currentScreen.equals("roomlist"))
        {
            int index = roomList.getSelectedIndex();
            String[] current = (String[]) currentItems.elementAt(index);
            // A room whose count (field 1) has reached its capacity (field 2) is refused;
            // otherwise its id (field 0) goes to action 15.
            if (Integer.parseInt(current[1]) >= Integer.parseInt(current[2]))
            {
                showAlert("", "此房间人数已满", null, AlertType.INFO, Alert.FOREVER);
            }
            else
            {
                loadingScreen.showMessage("" + current[4] + "]..");
                pendingParams.clear();
                pendingParams.put("", current[0]);
                postEvent(15);
            }
        }
        else if (currentScreen.equals(""))
        {
            // Confirming the connection screen: row 1 selects the proxy, and the package check
            // runs again.
            Config.useProxy = connectionChoice.getSelectedIndex() == 1;
            checkDataPackages();
        }
    }

    /**
     * The exit runs as action 24, which waits three seconds before ending the MIDlet.
     */
    public void exitApp()
    {
        SplashCanvas.showLast = true;
        loadingScreen.showMessage("");
        postEvent(24);
    }

    /**
     * Shows the oldest queued message, a [sender, text, title] triple. It is removed from the
     * queue before showChatMessage checks the queue size, so Next is offered only while more
     * remain.
     */
    public void showNextMessage()
    {
        if (GameConnection.pendingEvents.size() != 0)
        {
            String next[] = (String[]) GameConnection.pendingEvents.elementAt(0);
            if (next == null)
            {
                return;
            }
            GameConnection.pendingEvents.removeElementAt(0);
            showChatMessage(next[0], next[1], next[2], false);
        }
    }

    /**
     * If a banner started less than scrollDuration (5000 ms) ago, the new title and message join
     * the queue; action 17 at the end of each banner starts the next one. A second message 1 s
     * after the first waits about 4 s. Otherwise the banner starts now, the canvases repaint, and
     * action 17 is scheduled. The message must end in an icon digit with one character before it.
     */
    public void showScrollingText(String title, String message)
    {
        String params[] = new String[2];
        params[0] = title;
        params[1] = message;
        // A scroll that is still on screen makes the new one wait
        if (System.currentTimeMillis() - lastScrollTime < scrollDuration)
        {
            pendingScrolls.addElement(params);
        }
        else
        {
            lastScrollTime = System.currentTimeMillis();
            scrollText = title;
            scrollInfo = message;
            scrollHeight = 33;
            if (gameCanvas != null)
            {
                gameCanvas.requestRedraw();
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
            }
            if (hallCanvas != null)
                hallCanvas.repaint();
            scheduleEvent(17, scrollDuration);
        }
    }

    /**
     * Draws the banner at the bottom edge. It slides in at 200 pixels per scrollDuration, so 20 px
     * after 500 ms, capped at scrollHeight (33 px, reached after 825 ms). In the last 700 ms it
     * slides back: 350 ms before the end, 33 * 350 / 700 = 16 px. Nothing is drawn in the final
     * 200 ms. Text goes one character at a time from x = 25, wrapping before width - 15, 16 px per
     * line.
     */
    public void paintScroll(int width, int height, Graphics g)
    {
        if (System.currentTimeMillis() - lastScrollTime >= scrollDuration - 200)
        {
            return;
        }
        int offset = 0;
        int margin = 25;
        int lineSpacing = 16 + offset;
        long now = System.currentTimeMillis();
        int slide = (int) (now - lastScrollTime) * 200 / scrollDuration;
        if (slide > scrollHeight)
        {
            slide = scrollHeight;
        }
        // Slide back out during the last 700 ms
        if (now - lastScrollTime > scrollDuration - 700)
        {
            slide = (int) (scrollHeight * (scrollDuration + lastScrollTime - now) / 700L);
            if (gameCanvas != null)
                gameCanvas.requestRedraw();
        }

        Font font = g.getFont();
        int fontHeight = font.getHeight();
        int top = height;
        int textHeight = (lineSpacing - fontHeight) / 2;
        g.setColor(230, 230, 230);
        g.fillRect(0, top - slide, width, scrollHeight);
        g.setColor(0, 0, 0);
        g.drawLine(3, top - slide + 1, width - 3,
                   top - slide + 1);
        g.drawLine(2, top - slide + 2, 2, height - 2);
        g.drawLine(width - 1, top - slide + 2, width - 1,
                   height - 1);
        int icon =
            Integer.parseInt(scrollInfo.substring(scrollInfo.length() - 1, scrollInfo.length()));
        String text =
            scrollText + scrollInfo.substring(0, scrollInfo.length() - 2);
        // The icon is frame icon + 1 of image 11, next to the text.
        ImageCache.drawFrame(g, 11, icon + 1, 5, top - slide + 8,
                             Graphics.TOP | Graphics.LEFT);
        int lines = 0;
        int i = 0;
        int px = margin;
        int yy = top;
        while (i < text.length())
        {
            if (lines >= 2)
            {
                scrollHeight = 48;
            }
            while (px < width - 15 && i < text.length())
            {
                char ch = text.charAt(i);
                String s = "" + ch;
                g.drawString(s, px, yy + textHeight - slide + 2,
                             Graphics.TOP | Graphics.LEFT);
                px += font.charWidth(ch);
                i++;
            }
            lines++;
            yy += lineSpacing;
            px = margin;
        }
    }

    /**
     * Returns to the screen that fits currentScreen. From registration, login, about or the
     * connection screen the splash moves on. From the detail view, the view is cleared and the
     * user goes back to the game at stage 4 or above, or else to the hall. From the game or its
     * menu the user goes back into the game, and from anywhere else to the hall. Every path but
     * the first closes the chat.
     */
    public void handleBack()
    {
        if (currentScreen.equals("register") || currentScreen.equals("") || currentScreen.equals("login") || currentScreen.equals("about"))
        {
            loadingScreen.advanceStage();
            return;
        }
        if (currentScreen.equals("userdetail"))
        {
            closeChat();
            clearUserDetail();
            if (GameConnection.gameStage >= 4)
            {
                enterGameScreen();
                gameCanvas.requestRedraw();
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
            }
            else
            {
                enterHall();
            }
            return;
        }
        if (currentScreen.equals("game") || currentScreen.equals("gamemenu"))
        {
            closeChat();
            enterGameScreen();
            gameCanvas.requestRedraw();
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
            return;
        }
        closeChat();
        enterHall();
    }

    /**
     * Handles a numbered server event whose parameters are in data. After the switch, events from
     * 2000 to 2999 also go to gameCanvas.onServerMessage, unless a case has already returned
     * because the game canvas blocks input.
     */
    public void dispatchMessage(int ev, String data)
    {
        switch (ev)
        {
            case 1002:
                // Unless the connection was stopped or the current command is a rebuild or a game
                // restart, the game loop stops, the login screen appears, and action 23 shows its
                // alert.
                if (!GameConnection.stopped
                    && (GameConnection.currentCommand == null
                        || !GameConnection.currentCommand.equals("rebuilt") && !GameConnection.currentCommand.equals("restart_game")))
                {
                    if (gameCanvas != null)
                        gameCanvas.stopLoop();
                    showLoginScreen();
                    postEvent(23);
                }
                break;
            case 1003:
                enterHall();
                break;
            case 1004:
                updateGameMenuCommands();
                hallCanvas.repaint();
                hallCanvas.serviceRepaints();
                break;
            case 1005:
                // The order matters: the hall is torn down, the game canvas is created, its images
                // are loaded, and the game restarts before it is shown.
                loadingScreen.showMessage("..正在进入游戏..");
                disposeAllScreens();
                enterGame();
                loadGameImages();
                gameCanvas.restartGame();
                enterGameScreen();
                break;
            case 1006:
                hallCanvas.updateLayout();
                ImageCache.switchCanvas(this, hallCanvas);
                break;
            case 1007:
            {
                String message = MessageParser.getParam(data, "");
                hallCanvas.updateLayout();
                ImageCache.switchCanvas(this, hallCanvas);
                showAlert("", message, null, AlertType.INFO, 2000);
                break;
            }
            case 1008:
                if (gameCanvas.isInputBlocked())
                {
                    return;
                }
                if (currentScreen.equals("game"))
                {
                    enterGameScreen();
                }
                break;
            case 1009:
            {
                String level = MessageParser.getParam(data, "n");
                if (level != null && !level.equals(""))
                {
                    gameCanvas.onIdle(Integer.parseInt(level));
                }
                break;
            }
            case 1010:
                selectGame(MessageParser.getParam(data, ""));
                break;
            case 2001:
            {
                // With s = 0 player a is replaced by b at the table and the canvas redraws; any
                // other status returns to the hall with message m.
                String status = MessageParser.getParam(data, "s");
                if (status != null && status.equals("0"))
                {
                    String userA = MessageParser.getParam(data, "a");
                    String userB = MessageParser.getParam(data, "b");
                    if (userA != null && userB != null)
                    {
                        GameConnection.gameState.replaceUser(userA, userB);
                    }
                    gameCanvas.requestRedraw();
                    break;
                }
                returnToHall(MessageParser.getParam(data, "m"));
                break;
            }
            case 2004:
                // An opponent's begin request becomes a 10-second dialog that answers no when it
                // runs out, but only when canStartGame allows it.
                if (gameCanvas.isInputBlocked())
                {
                    return;
                }
                gameCanvas.handleSelection();
                if (gameCanvas.canStartGame())
                {
                    showCountdownDialog("", "对方请求开始", "", "", "askforbegin", false, 10);
                }
                break;
            case 2005:
            {
                if (gameCanvas.isInputBlocked())
                {
                    return;
                }
                // A reply r of "1" starts the match; any other reply shows the refusal over the
                // game canvas.
                String respId = MessageParser.getParam(data, "r");
                String strLevel = MessageParser.getParam(data, "n");
                if (strLevel != null && !strLevel.equals(""))
                {
                    gameCanvas.onIdle(Integer.parseInt(strLevel));
                }
                gameCanvas.handleSelection();
                if (respId.equals("1"))
                {
                    gameCanvas.beginMatch();
                    break;
                }
                showAlertOn("", "对方拒绝开始", null, AlertType.INFO, 2000, gameCanvas);
                break;
            }
            case 2007:
                if (gameCanvas.isInputBlocked())
                {
                    return;
                }
                showCountdownDialog("", "对方已经断线，是否继续等待？", "", "", "askforleave", false, 10);
                break;
            case 2009:
            {
                // Marks the returning player with status "4" in playersByName and tells the canvas
                // the seat "p". tableId must be numeric.
                String reconName = MessageParser.getParam(data, "u");
                String seat = MessageParser.getParam(data, "p");
                if (GameConnection.gameState != null)
                {
                    Vector players = GameConnection.gameState.getTableUsers(Integer.parseInt(GameConnection.tableId));
                    for (int n = 0; n < players.size(); n++)
                    {
                        String item = (String) players.elementAt(n);
                        if (item != null && item.equals(reconName))
                        {
                            String row[] = (String[]) GameConnection.playersByName.get(item);
                            if (row != null)
                            {
                                row[7] = "4";
                            }
                        }
                    }
                }
                gameCanvas.onResume(Integer.parseInt(seat));
                showAlertOn("", reconName + "已经重新进入", null, AlertType.INFO, 2000, gameCanvas);
                break;
            }
            case 2012:
            {
                // Builds [sender, text, title], where the title is the "n" name or else the
                // sender; for admin the banner shows no name. With l = 1 a banner shows at once,
                // with l = 2 only in the hall. Any other l queues the message for showNextMessage
                // and announces it with a banner only when the queue was empty.
                String parsed[] =
                {
                    "", "", ""
                };
                parsed[0] = MessageParser.getParam(data, "u");
                parsed[1] = MessageParser.getParam(data, "m");
                String line = MessageParser.getParam(data, "l");
                String txt = MessageParser.getParam(data, "n");
                if (txt == null || txt.equals(""))
                {
                    txt = parsed[0];
                }
                parsed[2] = txt;
                if (parsed[0].equals("admin"))
                {
                    txt = "";
                }
                if (txt == null)
                {
                    txt = "";
                }

                if (line != null && line.equals("1"))
                {
                    showScrollingText(txt, (txt.equals("") ? "" : ":") + parsed[1]);
                }
                else if (line != null && line.equals("2"))
                {
                    if (GameConnection.gameStage < 4)
                    {
                        showScrollingText(txt, (txt.equals("") ? "" : ":") + parsed[1]);
                    }
                }
                else
                {
                    if (GameConnection.pendingEvents.size() == 0)
                    {
                        showScrollingText("", "你有一条新短信，请按#键查收_1");
                    }
                    GameConnection.pendingEvents.addElement(parsed);
                }
                if (hallCanvas != null)
                {
                    hallCanvas.repaint();
                }
                if (gameCanvas != null)
                {
                    gameCanvas.requestRedraw();
                    gameCanvas.repaint();
                    gameCanvas.serviceRepaints();
                }
                break;
            }
            case 2013:
            {
                // Result r of 1 or 3 clears the draft, and 0 reports the target offline. After
                // returning from the message box, the text is shown as a banner through action 12.
                handleBack();
                String result = MessageParser.getParam(data, "r");
                String text = "";
                if (result.equals("1"))
                {
                    text = "消息发送成功！";
                    chatDraft = "";
                }
                else if (result.equals("0"))
                {
                    text = "对方已下线，消息发送失败！";
                }
                else if (result.equals("3"))
                {
                    text = "留言发送成功！";
                    chatDraft = "";
                }
                pendingParams.clear();
                pendingParams.put("", text);
                postEvent(12);
                break;
            }
            case 5025:
            {
                // Stores the invitation for action 28, which sends sitDown with these parameters
                // if the user accepts. The dialog appears only outside a game (stage 3 or lower)
                // and answers no after 10 seconds.
                String inviteId = MessageParser.getParam(data, "r");
                String inviterName = MessageParser.getParam(data, "p");
                String tableNumber = MessageParser.getParam(data, "t");
                String roomName = MessageParser.getParam(data, "rn");
                String seatNumber = MessageParser.getParam(data, "u");
                String gameTitle = MessageParser.getParam(data, "gn");
                pendingParams.clear();
                pendingParams.put("r", inviteId);
                pendingParams.put("p", inviterName);
                pendingParams.put("t", tableNumber);
                pendingParams.put("n", "0");
                if (GameConnection.gameStage <= 3)
                {
                    String message = "" + inviterName + "" + roomName + "" + gameTitle + "" + seatNumber + "\n";
                    showCountdownDialog("", message, "", "", "invite", false, 10);
                }
                break;
            }
            case 5064:
            {
                // With s = 1 the user is offered match m. With s = 0 the event reports progress:
                // games g, played n, mode v, wins w, b and points c. Mode 1 shows points and other
                // modes the win rate, so 3 wins of 4 played give 75%, and 0 played give 0%. A
                // missing or non-numeric field throws, and the exception is ignored after the
                // earlier fields were set.
                String match = MessageParser.getParam(data, "m");
                if (match != null && !match.equals(""))
                {
                    GameConnection.matchId = match;
                    String state = MessageParser.getParam(data, "s");
                    if (state != null && !state.equals(""))
                    {
                        if (state.equals("1"))
                        {
                            String intro = MessageParser.getParam(data, "i");
                            if (intro == null)
                            {
                                intro = "";
                            }
                            showCountdownDialog("是否参加比赛", intro, "", "", "newmatch", true, -1);
                        }
                        else if (state.equals("0"))
                        {
                            try
                            {
                                GameConnection.matchGames = (byte) Integer.parseInt(MessageParser.getParam(data, "g"));
                                GameConnection.matchPlayed = (byte) Integer.parseInt(MessageParser.getParam(data, "n"));
                                GameConnection.modeFlag = (byte) Integer.parseInt(MessageParser.getParam(data, "v"));
                                GameConnection.matchWins = (byte) Integer.parseInt(MessageParser.getParam(data, "w"));
                                GameConnection.boardState = (byte) Integer.parseInt(MessageParser.getParam(data, "b"));
                                GameConnection.matchPoints = Integer.parseInt(MessageParser.getParam(data, "c"));
                                GameConnection.inMatch = true;

                                String benefit;
                                if (GameConnection.modeFlag == 1)
                                {
                                    benefit = "" + GameConnection.matchPoints;
                                }
                                else
                                {
                                    benefit = ""
                                              + (GameConnection.matchPlayed == 0 ? 0 : 100 * GameConnection.matchWins / GameConnection.matchPlayed)
                                              + "%";
                                }
                                String text = "" + GameConnection.matchGames + "盘,你已经玩了" + GameConnection.matchPlayed
                                              + "" + benefit + ",详细情况请在此房间查询[比赛排行榜]";
                                showAlert("", text, null, AlertType.INFO, Alert.FOREVER);
                                // When all the match games have been played, the user leaves the
                                // match and, at stage 4, the game as well through action 27.
                                if (GameConnection.matchPlayed == GameConnection.matchGames)
                                {
                                    GameConnection.inMatch = false;
                                    if (GameConnection.gameStage == 4)
                                    {
                                        loadingScreen.showMessage(".比赛盘数已满，退出游戏.");
                                        postEvent(27);
                                    }
                                }
                                updateGameMenuCommands();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                }
                break;
            }
            case 9016:
                showAlert("", MessageParser.getParam(data, "m"), null, AlertType.INFO, 3000);
                break;
            case 9027:
                // Re-enters a running game. Unlike 1005, the loop is started here and
                // currentScreen is set directly, without enterGameScreen.
                disposeAllScreens();
                enterGame();
                loadGameImages();
                gameCanvas.requestRedraw();
                gameCanvas.startLoop();
                currentScreen = "game";
                loadingScreen.showMessage("..下载游戏数据..");
                break;
            case 9028:
                GameConnection.disconnect();
                showLoginScreen();
                showAlertOn("", "", null, AlertType.INFO, 3000, loginForm);
                break;
            case 9029:
            {
                // A user who joined is added to the room list if the filter accepts them; the join
                // banner shows only in the hall.
                String who = MessageParser.getParam(data, "u");
                String showName = MessageParser.getParam(data, "n");
                String text = MessageParser.getParam(data, "h");
                addUserToList(who);
                if (GameConnection.gameStage < 4)
                {
                    showScrollingText(showName, "_" + text);
                }
                break;
            }
            case 9030:
                removeUserFromList(MessageParser.getParam(data, "u"));
                break;
            case 9031:
                // A relation changed: an open detail view is rebuilt in place, and the room list
                // is sorted and redrawn.
                if (currentScreen.equals("userdetail"))
                {
                    userDetailForm.deleteAll();
                    showUserDetail(selectedUser);
                }
                sortRoomUsers();
                refreshUserList();
                break;
            case 9035:
                showAlert("", MessageParser.getParam(data, "u") + "请你离开这个桌子", null, AlertType.INFO, 3000);
                break;
            case 9036:
                enterHall();
                break;
            case 9058:
                showAlert("", "不能在此撤销密友！", null, AlertType.INFO, 2000);
                break;
            case 9060:
            {
                // A request to become a close friend opens a dialog with no countdown; the sender
                // is kept under "friend" for handleConfirmation.
                String from = MessageParser.getParam(data, "u");
                if (from != null && !from.equals(""))
                {
                    pendingParams.clear();
                    pendingParams.put("friend", from);
                    showCountdownDialog("", "" + from + "希望加你为密友，接受吗？", "", "", "con_closefriend", false, -1);
                }
                break;
            }
            case 9080:
                showAlertOn("", "", null, AlertType.INFO, 2000, hallCanvas);
                currentScreen = "roomhall";
                break;
            case 9083:
                // Parses rank rows of six fields each into currentItems for showRankList.
                currentItems = MessageParser.parseFields(data, 6);
                showRankList();
                break;
            default:
                break;
        }
        // Events in the 2000 range also go to the game canvas, after the handling above.
        if ((ev >= 2000) && (ev < 3000) && gameCanvas != null)
        {
            gameCanvas.onServerMessage(ev, data);
        }
    }

    /**
     * Closes the connection and sets the flags that stop GameConnection, then drops both canvases.
     * Exceptions are swallowed, so notifyDestroyed in action 24 still runs after this call.
     */
    public void destroyApp(boolean unconditional)
    {
        try
        {
            GameConnection.disconnect();
            GameConnection.stopped = true;
            GameConnection.running = false;
            hallCanvas = null;
            gameCanvas = null;
        }
        catch (Exception e)
        {
        }
    }

    public void pauseApp()
    {
        paused = true;
    }

    /**
     * With no target, Display.setCurrent(alert) goes back to the screen that was current before
     * the alert once it closes.
     */
    public void showAlert(String title, String message, Image image, AlertType type, int timeout)
    {
        showAlertOn(title, message, image, type, timeout, null);
    }

    /**
     * A timeout that setTimeout rejects is ignored, and the alert keeps its default timeout.
     * Action 16, half a second later, redraws the game canvas if there is one.
     */
    public void showAlertOn(String title, String message, Image image, AlertType type,
                            int timeout, Displayable target)
    {
        Alert alert = new Alert(title, message, image, type);
        try
        {
            alert.setTimeout(timeout);
        }
        catch (Exception e)
        {
        }
        if (target != null)
        {
            // MicroEmulator shows setCurrent(alert, target) at once, ahead of a screen set just
            // before it, which then hides the alert; these two keep their order.
            display.setCurrent(target);
            display.setCurrent(alert);
        }
        else
        {
            display.setCurrent(alert);
        }
        scheduleEvent(16, 500);
    }

    /**
     * True only when a game canvas exists and is the current screen.
     */
    public boolean isGameShowing()
    {
        Displayable current = display.getCurrent();
        if (current != null && gameCanvas != null)
        {
            return (gameCanvas == current);
        }
        return false;
    }

    /**
     * Chat is closed, commands are refreshed and the loop is started before the canvas is switched
     * in.
     */
    public void enterGameScreen()
    {
        closeChat();
        gameCanvas.updateCommands();
        gameCanvas.startLoop();
        ImageCache.switchCanvas(this, gameCanvas);
        currentScreen = "game";
    }

    /**
     * Ends the game view. It stops the loop, sets the stage back to 1, clears the table and
     * password, rebuilds the hall if the game tore it down, and leaves table detail mode. The
     * display changes only when msg is not blank, through an alert over the hall canvas; otherwise
     * the display stays as it was.
     */
    public void returnToHall(String msg)
    {
        gameCanvas.stopLoop();
        GameConnection.gameStage = 1;
        GameConnection.tableId = "";
        GameConnection.password = "";
        if (hallCanvas == null)
        {
            initHallScreens();
        }
        GameCanvas.detail = false;
        currentScreen = "roomhall";
        if (msg != null && !msg.equals(""))
        {
            showAlertOn("", msg, null, AlertType.INFO, 2000,
                        hallCanvas);
        }
    }
}
