/*
 * Entry point for a Java ME game. The constructor publishes the single instance through a static
 * field, creates the shared canvas, reads saved settings from the "conf" record store, then starts
 * the timer and resource loader. All static helpers reach the app through that instance, so they
 * must not run before the constructor has set it. Screen changes go through switchScreen, which
 * refuses to replace the prompt form. The exit command on the prompt form ends in shutdown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class Gamelet extends MIDlet
  implements CommandListener
{
  public static TaskTimer ticker;
  public static ResourceLoader loader;
  public static String vendor = "CM_MAS";

  public static boolean running = true;
  public static boolean active = true;
  public Player2 settings = null;
  public Player2 previousPlayer = null;

  public Player2 nextPlayer = null;

  public Player2 oppositePlayer = null;
  public static TableCanvas core = null;
  /**
   * Saved as one byte in the config record and copied into settings.style after every load.
   */
  public byte headIndex = 0;

  /**
   * Screen that the OK command on an alert form returns to.
   */
  public Displayable returnScreen = null;

  public Command okCommand = new Command("确定", Command.OK, 2);

  public Command exitCommand = new Command("退出", Command.OK, 2);
  public Form promptForm = new Form("提示");

  public static boolean processing = false;

  public Display display = null;

  public static Gamelet instance = null;

  /**
   * Number of leading entries of records that are valid. saveConfig writes exactly this many
   * strings and loadConfig reads the same count back.
   */
  public int recordCount = 0;

  public String[] records = new String[5];

  public volatile boolean soundOn = true;

  public Gamelet()
  {
    // Must be set first, because loadConfig and the other static helpers reach all state through
    // instance.
    instance = this;
    this.display = Display.getDisplay(this);
    this.promptForm.addCommand(this.exitCommand);
    this.promptForm.setCommandListener(this);
    // The four players must exist before loadConfig, which writes straight into settings.
    this.settings = new Player2();
    this.previousPlayer = new Player2();
    this.nextPlayer = new Player2();
    this.oppositePlayer = new Player2();

    CardCipher.channelCode = "1006";
    core = new TableCanvas().initScreen();
    loadConfig();

    ticker = new TaskTimer(200L);
    loader = new ResourceLoader();
    loader.attach(core);
    this.resendForm = new Form("重发信息");
    this.resendForm.addCommand(this.exitCommand);
    this.resendForm.setCommandListener(this);
    // Replaces the default vendor with the "vender" application property. getAppProperty returns
    // null when that property is not defined.
    vendor = getAppProperty("vender");
    processing = false;
  }

  private Form resendForm = null;

  // Shows the "please wait" form; returns the screen to go back to afterwards.
  public final Displayable ensureBusyScreen(Displayable previousScreen) {
    Displayable current = getCurrentScreen();
    if ((previousScreen == null) && (current != this.resendForm)) {
      previousScreen = current;
      clearForm(this.resendForm);
      this.resendForm.append(new StringItem("正在处理中，请稍候...", null));
    }
    switchScreen(this.resendForm);
    return previousScreen;
  }

  public static final Gamelet getInstance()
  {
    return instance;
  }

  public final void pauseApp()
  {
  }

  /**
   * On a resume, the screen that was last current is shown again. On the first start, nothing is
   * current yet, so nothing changes.
   */
  public final void startApp()
  {
    if (getCurrentScreen() != null) {
      switchScreen(getCurrentScreen());
      return;
    }
  }
  public final void destroyApp(boolean unconditional) {
  }

  /**
   * Waits two seconds, then stops the canvas worker, the timer and the loader in that order, and
   * finally tells the platform that the MIDlet is destroyed.
   */
  public static final void shutdown() {
    try {
      Thread.sleep(2000L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    core.stopWorker();
    ticker.stop();
    loader.release();
    instance.notifyDestroyed();
  }

  /**
   * Every change rewrites the whole config record at once.
   */
  public final Gamelet setSoundOn(boolean soundOn) {
    this.soundOn = soundOn;
    saveConfig();
    return this;
  }
  public static final Displayable getCurrentScreen() {
    return instance.display.getCurrent();
  }

  // Screen changes are ignored while the prompt form is showing.
  public static final boolean switchScreen(Displayable screen) {
    // While the prompt form is showing, no other screen can replace it, so only its exit command
    // is left.
    if (!instance.promptForm.equals(instance.display.getCurrent())) {
      instance.display.setCurrent(screen);
      return true;
    }
    return false;
  }

  public final void showAlert(String title, String message, Displayable backScreen)
  {
    // The return screen is stored even when the alert is not shown because TableCanvas.busy is
    // set.
    this.returnScreen = backScreen;
    if (TableCanvas.busy) {
      return;
    }
    Form form = new Form(title);
    form.append(new StringItem(message, null));
    form.addCommand(this.okCommand);
    form.setCommandListener(this);


    if (!TableCanvas.busy)
      switchScreen(form);
  }

  public final void showPrompt(String message)
  {
    if ((core != null) && (core.connection != null)) {
      core.connection.close();
    }

    // The message is appended only while the form is empty, so later prompts keep showing the
    // first message.
    if (this.promptForm.size() == 0)
      this.promptForm.append(new StringItem(message, null));
    switchScreen(this.promptForm);
  }

  public static final synchronized void clearForm(Form form)
  {
    int count = form.size();
    // Removing index 0 count times empties the form, because the remaining items shift down after
    // each delete.
    for (int j = 0; j < count; j++)
      form.delete(0);
  }

  public static final void loadConfig()
  {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("conf", false);

      // Field order must match saveConfig exactly. Record 1 is the only record, because saveConfig
      // recreates the store on every save.
      byte[] data = store.getRecord(1);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteStream);
      instance.settings.userId = in.readUTF();
      instance.settings.password = in.readUTF();
      instance.settings.sessionKey = in.readUTF();
      instance.settings.nickname = in.readUTF();
      instance.settings.registered = in.readBoolean();
      instance.headIndex = in.readByte();
      instance.soundOn = in.readBoolean();
      instance.recordCount = in.readInt();
      for (int i = 0; i < instance.recordCount; i++) {
        instance.records[i] = in.readUTF();
      }
      // If the record ends before this flag, available() is 0 and isMale becomes false instead of
      // the read failing.
      instance.settings.isMale = in.available() > 0 && in.readBoolean();
      byteStream.close();
      in.close();

      if (instance.settings.nickname.length() > 8)
        instance.settings.nickname = instance.settings.nickname.substring(0, 8);
    }
    catch (Throwable e) {
      // Any failure lands here, including a missing store (opened with create=false). Only these
      // identity fields are reset. headIndex, soundOn and isMale keep their current values.
      instance.settings.userId = "";
      instance.settings.password = "";
      instance.settings.sessionKey = "";

      instance.settings.sessionId = "";

      instance.settings.nickname = "";

      instance.settings.registered = false; instance.recordCount = 0;
    }
    finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        }
        catch (Throwable closeError)
        {
        }
      }
    }
    // Runs on success and on failure alike, so style always mirrors headIndex.
    instance.settings.style = instance.headIndex;
  }

  public static final void saveConfig() {
    RecordStore store = null;
    try {
      // The whole config is serialized in memory first. The store is then deleted and recreated,
      // so the new record gets ID 1, which is the ID loadConfig reads.
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteStream);
      out.writeUTF(instance.settings.userId);
      out.writeUTF(instance.settings.password);
      out.writeUTF(instance.settings.sessionKey);

      // Cuts the nickname to 8 characters, both in settings and in the saved data. For example, a
      // 10-character name keeps only its first 8.
      if (instance.settings.nickname.length() > 8)
        instance.settings.nickname = instance.settings.nickname.substring(0, 8);
      out.writeUTF(instance.settings.nickname);
      out.writeBoolean(instance.settings.registered);
      out.writeByte(instance.headIndex);
      out.writeBoolean(instance.soundOn);
      out.writeInt(instance.recordCount);
      for (int i = 0; i < instance.recordCount; i++) {
        out.writeUTF(instance.records[i]);
      }
      out.writeBoolean(instance.settings.isMale);
      out.flush();
      byte[] data = byteStream.toByteArray();
      try {
        RecordStore.deleteRecordStore("conf");
      }
      catch (Throwable deleteError)
      {
      }
      store = RecordStore.openRecordStore("conf", true);
      store.addRecord(data, 0, data.length);
      out.close();
      byteStream.close();
    } catch (RecordStoreFullException e) {
      Displayable current = getCurrentScreen();
      instance.showAlert("警告", "存储空间已慢， 未能存储系统信息。", current);
      return;
    }
    catch (Throwable e) {
      return;
    } finally {
      if (store != null)
        try {
          store.closeRecordStore();
        }
        catch (Throwable closeError)
        {
        }
    }
  }

  public static final Image loadImage(String path) {
    try {
      return Image.createImage(path);
    }
    catch (Throwable e) {
      // Any failure is rethrown unchecked, with the path in the message.
      throw new RuntimeException("create image failed: " + path);
    }
  }

  /**
   * Compares each byte with a char as ints. Bytes are signed, so only prefix chars 0 to 127 can
   * match. An empty prefix returns false. For example, data {'H','I','!'} with offset 1 and prefix
   * "I!" returns true.
   */
  public static final boolean startsWithString(byte[] data, int offset, String prefix) {
    if ((data != null) && (prefix != null) && (data.length - offset >= prefix.length())) {
      if (prefix.length() <= 0)
        return false;
      int i = 0; int j = offset;
      while (i < prefix.length()) {
        if (data[j] != prefix.charAt(i))
          return false;
        i++; j++;
      }

      return true;
    }

    return false;
  }

  /**
   * Same matching as startsWithString, but against raw bytes. An empty prefix or too few remaining
   * bytes returns false.
   */
  public static final boolean startsWithBytes(byte[] data, int offset, byte[] prefix)
  {
    if ((data != null) && (prefix != null) && (data.length - offset >= prefix.length))
    {
      if (prefix.length <= 0)
        return false;
      int i = 0; int j = offset;
      while (i < prefix.length) {
        if (data[j] != prefix[i])
          return false;
        i++; j++;
      }

      return true;
    }

    return false;
  }

  public final void commandAction(Command command, Displayable displayable) {
    // OK closes an alert by going back to returnScreen. Exit, which is on the prompt and busy
    // forms, ends the app.
    if (command == this.okCommand) {
      switchScreen(this.returnScreen);
      return;
    }if (command == this.exitCommand)
      shutdown();
  }
}
