/*
 * Walks one user through registration and login with the Phone and Peer helpers. Each invalid
 * registration or login must produce a specific alert text, a valid registration succeeds once,
 * and the kept login fills the form again. A second session of the same user blocks a new login.
 * The helpers return the alert text and bring the form back so calls can follow one another.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import main.Main;

import org.junit.Test;

public class AccountTest {
    private Main main;

    private void fill(String field, String text) throws Exception {
        ((TextField) Phone.field(Main.class, field)).setString(text);
    }

    /**
     * Fills and submits the register form. The alert text is read before the form is set current
     * again and awaited, so the next call starts on the form. sex is the choice index, and index 0
     * is refused.
     */
    private String register(String user, String pass, String retype, String nick, int sex) throws Exception {
        Phone.waitForName("register");
        fill("regUsernameField", user);
        fill("regPasswordField", pass);
        fill("regRetypeField", retype);
        fill("nicknameField", nick);
        Main.sexChoice.setSelectedIndex(sex, true);
        Phone.command(main, "registerCommand");
        String text = Phone.alertText();
        Displayable form = (Displayable) Phone.field(Main.class, "registerForm");
        Main.display.setCurrent(form);
        Phone.waitForScreen(form);
        return text;
    }

    private String login(String user, String pass) throws Exception {
        Phone.waitForName("login");
        fill("usernameField", user);
        fill("passwordField", pass);
        Phone.command(main, "loginSubmitCommand");
        // Waits until the app leaves the login screen or shows an alert. Reaching the server list
        // counts as success and stays there; anything else returns the alert text and reopens the
        // login form.
        Phone.waitFor("an answer", new Phone.Check() {
            public boolean ok() {
                return !Main.currentScreen.equals("login") || Main.display.getCurrent() instanceof Alert;
            }
        });
        if (Main.currentScreen.equals("serverlist")) {
            return "server list";
        }
        String text = Phone.alertText();
        main.showLoginScreen();
        Phone.waitForScreen((Displayable) Phone.field(Main.class, "loginForm"));
        return text;
    }

    @Test
    public void registerThenLogIn() throws Exception {
        main = Phone.startToCover(0);
        // DOWN then FIRE on the cover must reach the register screen, which register waits for
        // first.
        Phone.action(Main.loadingScreen, Canvas.DOWN);
        Phone.action(Main.loadingScreen, Canvas.FIRE);

        // The rejected inputs are, in turn, a non-alphanumeric name, different passwords, an empty
        // nickname, an empty user name and no sex chosen. The registration then succeeds once,
        // after which the same user name fails even with another password.
        assertEquals("用户名和密码必须是字母或数字！", register("ann!", "pw1", "pw1", "Ann", 1));
        assertEquals("两次密码不同！", register("ann", "pw1", "pw2", "Ann", 1));
        assertEquals("名称错误！", register("ann", "pw1", "pw1", "", 1));
        assertEquals("用户名错误！", register("", "pw1", "pw1", "Ann", 1));
        assertEquals("请选择性别！", register("ann", "pw1", "pw1", "Ann", 0));
        assertEquals("恭喜，注册成功", register("ann", "pw1", "pw1", "安", 2));
        assertEquals("用户已存在！", register("ann", "pw9", "pw9", "Ann", 1));
        Phone.command(main, "backCommand");
        Phone.waitForName("cover");

        Phone.action(Main.loadingScreen, Canvas.FIRE);
        assertEquals("用户名或密码不能为空！", login("ann", ""));
        assertEquals("用户名和密码必须是字母或数字！", login("ann", "p w"));
        // A wrong password gives an alert whose text is empty.
        assertEquals("", login("ann", "wrong"));
        assertEquals("server list", login("ann", "pw1"));
        Phone.waitForScreen((Displayable) Phone.field(Main.class, "serverList"));

        // the login is kept and fills the form next time; back there, she logs in again
        Phone.command(main, "backToLoginCommand");
        Phone.waitForName("login");
        assertEquals("ann", ((TextField) Phone.field(Main.class, "usernameField")).getString());
        assertEquals("pw1", ((TextField) Phone.field(Main.class, "passwordField")).getString());
        assertEquals("server list", login("ann", "pw1"));

        // a login while a session of hers asks the server elsewhere is refused
        new Peer("ann", "Ann").send("5031?");
        Phone.command(main, "backToLoginCommand");
        assertEquals("用户已经登录！", login("ann", "pw1"));
    }
}
