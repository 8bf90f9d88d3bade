package edu.melvatix.dasu;

import com.aelitis.azureus.core.impl.AzureusCoreImpl;

import org.json.JSONObject;
import edu.melvatix.dasu.asn.NetworkAdminASNLookupImpl;
import edu.melvatix.dasu.database.CallbackReporter;
import edu.melvatix.dasu.database.DBReporterManager;
import edu.melvatix.dasu.database.DatabaseReporter;
import edu.melvatix.dasu.database.NullReporter;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.simulator.SimulatedDownload;
import edu.melvatix.dasu.stats.StatManager;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.time.SntpClient;
import edu.melvatix.dasu.timer.AzureusTimer;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.ui.DasuView;
import edu.melvatix.dasu.util.DasuPluginInterface;
import edu.melvatix.dasu.util.LoggerFilter;
import edu.melvatix.dasu.util.PingManager;
import edu.melvatix.dasu.util.PluginInterface;
import edu.melvatix.dasu.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.gudy.azureus2.core3.global.GlobalManager;
import org.gudy.azureus2.core3.logging.LogEvent;
import org.gudy.azureus2.core3.logging.LogIDs;
import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.UnloadablePlugin;
import org.gudy.azureus2.plugins.config.ConfigParameter;
import org.gudy.azureus2.plugins.config.ConfigParameterListener;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.logging.LoggerChannel;
import org.gudy.azureus2.plugins.logging.LoggerChannelListener;
import org.gudy.azureus2.plugins.ui.UIInstance;
import org.gudy.azureus2.plugins.ui.UIManagerListener;
import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;
import org.gudy.azureus2.plugins.update.UpdateCheckInstance;
import org.gudy.azureus2.plugins.update.UpdateManagerListener;
import org.gudy.azureus2.plugins.utils.Utilities;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderException;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderFactory;
import org.gudy.azureus2.pluginsimpl.local.utils.resourcedownloader.ResourceDownloaderFactoryImpl;
import org.gudy.azureus2.ui.swt.plugins.UISWTInstance;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;
import org.xbill.DNS.Record;

/**
 * This class is the main entry class for Dasu. It implements the plugin
 * initialize/unload functionalities required by Azureus
 * 
 */

public class Main implements UnloadablePlugin {
  public static boolean DEBUG = false;
  public static boolean AME_DEBUG_SKIP_VERIFICATION = false;
  public static boolean AME_DEBUG_SKIP_DOWNLOAD = false;
  public static boolean RE_DEBUG_SKIP_VERIFICATION = false;
  public static boolean SKIP_UPDATE_UI_RULES = false;

  private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
  private static final Level LOGLEVEL = Level.INFO;
  private static final Filter LOGFILTER = new LoggerFilter(new String[] { "LOGFILTER" });
  private static Main self = null;

  private static String publicIp, localIp, dasuDomain;
  private static boolean isShuttingDown = false;
  protected static ITimer shutdownTimer, updateConfigTimer;
  private static Random rand;

  private static long uninstallRequest = 0;

  /**
   * Returns true if the plugin is running on a supported platform (Windows, Mac
   * OS X, Linux)
   * */
  public static boolean isSupportedPlatform() {
    // Requires pi_az, so this may only be called after initialize has run.
    Utilities ut = pi_az.getUtilities();
    if (!ut.isWindows() && !ut.isOSX() && !ut.isLinux()) {
      return false;
    }

    return true;
  }

  @SuppressWarnings("unused")
  private static UISWTInstance swtInstance = null; // Dasu SWT User Interface
                                                   // Instance
  private UISWTViewEventListener myView = null; // Dasu SWT View
  public static PluginInterface pi_az = null; // Vuze Plugin interface
  @SuppressWarnings("unused")
  private Utilities ut; // Vuze Utilities interface
  private BasicPluginViewModel model; // Vuze view model. Needed to add a log
                                      // area
                                      // in Vuze Plugins View

  private static LoggerChannel pluginLog; // Custom logger channel, to log on
                                          // Vuze User Interface

  private ArrayList<URL> urls = new ArrayList<URL>();
  private UIManagerListener uiListener; // Vuze UI listener
  private BasicPluginConfigModel config_model; // Parameters exposed in Vuze UI
  private LoggerChannelListener logListener; // Vuze logging message listener
  private PluginListener pluginListener;
  private PluginListener initializationCompleteListener;
  // Configuration fields for the UI: must correspond to entries in the locale
  // properties file
  private BooleanParameter enableStatsParam;
  private BooleanParameter enableDasuParam;
  private BooleanParameter enablePopupsParam;
  private BooleanParameter enableRunExperimentsParam;

  // Initialization flag
  public static boolean initialized = false;

  // Dasu's listener
  private UpdateManagerListener updateListener;

  // Initialization threads
  private static Thread dasuManager = null;

  // Resource downloader factory
  @SuppressWarnings("unused")
  private static ResourceDownloaderFactory rd_factory = ResourceDownloaderFactoryImpl
      .getSingleton();

  /** References to the current classloader */
  public static ClassLoader dasuClassloader = null;

  /**
   * Dasu can set a filter to log only specific logger names, this can cause
   * Dasu to run in "DEBUG" mode
   * 
   * @param filterArgs
   *          An array of names of the loggers to listen to. Or the "NOT" of a
   *          logger name: "-logger"
   */
  public static void setLogFilter(String[] filterArgs) {
    // set the filter
    LOGGER.setFilter(new LoggerFilter(filterArgs));
    // Installing any filter switches Dasu into DEBUG mode.
    DEBUG = true;
  }

  /**
   * Default constructor
   */
  public Main() {
    // getInstance returns null until the host has constructed the plugin.
    self = this;

    LOGGER.setLevel(LOGLEVEL);
    // The constructor replaces any filter set earlier with the default LOGFILTER.
    LOGGER.setFilter(LOGFILTER);
  }

  public static Main getInstance() {
    return self;
  }

  /**
   * Initialize the plugin when Azureus loads it
   */
  public void initialize(final org.gudy.azureus2.plugins.PluginInterface pluginInterface)
      throws PluginException {
    dasuClassloader = this.getClass().getClassLoader();
    pi_az = new DasuPluginInterface();
    ((DasuPluginInterface) pi_az).setPluginInterface(pluginInterface);
    ((DasuPluginInterface) pi_az).dasuClassLoader = this.getClass().getClassLoader();

    pluginLog = pi_az.getLogger().getChannel("Dasu");

    pluginListener = new PluginListener() {

      @Override
      public void closedownInitiated() {
        // Host shutdown triggers the same unload path as a plugin unload.
        try {
          unload();
        } catch (PluginException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void closedownComplete() {
        // Nothing to do
      }

      @Override
      public void initializationComplete() {
        // Nothing to do
      }
    };

    pi_az.addListener(pluginListener);

    ut = pi_az.getUtilities(); // Get plugin utilities

    isShuttingDown = false;

    PingManager.activate();

    try {
      // DEBUG must already be true, for example through setLogFilter, before initialize runs for
      // debug.log to be written. Parent handlers are turned off so that messages go only to the
      // file.
      if (DEBUG) {
        LOGGER.setUseParentHandlers(false);
        FileHandler fh = new FileHandler(Main.getDir() + File.separator + "debug.log");
        fh.setFormatter(new SimpleFormatter());
        LOGGER.addHandler(fh);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Forces Dasu to use Locale-specific strings UI elements
    ut.getLocaleUtilities()
        .integrateLocalisedMessageBundle("edu.melvatix.dasu.messages");
    config_model = pi_az.getUIManager().createBasicPluginConfigModel("plugins",
        "Dasu.name");

    // User interface controls
    enableStatsParam = config_model.addBooleanParameter2(
        "dasu.config.enable.report", "dasu.config.enable.report",
        DasuConfiguration.getInstance().isSendToDatabase());
    DasuData.getInstance().update("dasu.config.enable.report",
        DasuConfiguration.getInstance().isSendToDatabase());
    enableStatsParam.addConfigParameterListener(new ConfigParameterListener() {
      public void configParameterChanged(ConfigParameter param) {
        DasuData.getInstance().update("dasu.config.enable.report",
            enableStatsParam.getValue());
        // Enabling sets the flag before queuing the event, and disabling queues the event before
        // clearing the flag, so the fact is always queued while sending is on.
        if (enableStatsParam.getValue() == true) {
          DasuConfiguration.getInstance().setSendToDatabase(
              enableStatsParam.getValue());
          ReportableFact rf = new ReportableFact("configEvent");
          rf.getContentsMap().put("timestamp",
              Util.currentDasuTime());
          rf.getContentsMap().put("event",
              "enable.report=" + enableStatsParam.getValue());
          Statistics.getInstance().addReportableFact(rf);
          // Usage is registered only when reporting is switched on.
          StatManager.registerUsage();
        }
        else {
          ReportableFact rf = new ReportableFact("configEvent");
          rf.getContentsMap().put("timestamp",
              Util.currentDasuTime());
          rf.getContentsMap().put("event",
              "enable.report=" + enableStatsParam.getValue());
          Statistics.getInstance().addReportableFact(rf);
          DasuConfiguration.getInstance().setSendToDatabase(
              enableStatsParam.getValue());
        }
        DasuConfiguration.getInstance().updatePropertiesJson();
      }
    });

    enablePopupsParam = config_model.addBooleanParameter2("dasu.config.enable.popups",
        "dasu.config.enable.popups", DasuConfiguration.getInstance()
            .isEnablePopups());
    DasuData.getInstance().update("dasu.config.enable.popups",
        DasuConfiguration.getInstance().isEnablePopups());
    enablePopupsParam.addConfigParameterListener(new ConfigParameterListener() {

      @Override
      public void configParameterChanged(ConfigParameter param) {
        DasuConfiguration.getInstance().setEnablePopups(
            enablePopupsParam.getValue());
        DasuConfiguration.getInstance().updatePropertiesJson();
        DasuData.getInstance().update("dasu.config.enable.popups",
            enablePopupsParam.getValue());
        ReportableFact rf = new ReportableFact("configEvent");
        rf.getContentsMap().put("timestamp",
            Util.currentDasuTime());
        rf.getContentsMap().put("event",
            "enable.popups=" + enablePopupsParam.getValue());
        Statistics.getInstance().addReportableFact(rf);
        // Toggling popups starts or stops the message manager right away.
        if (DasuManager.getInstance() == null)
          return;
        if (enablePopupsParam.getValue())
          DasuManager.getInstance().startMessageManager();
        else {
          DasuManager.getInstance().stopMessageManager();
        }
      }

    });

    enableRunExperimentsParam = config_model.addBooleanParameter2(
        "dasu.config.enable.experiments", "dasu.config.enable.experiments",
        DasuConfiguration.getInstance().isRunExperiments());
    DasuData.getInstance().update("dasu.config.enable.experiments",
        DasuConfiguration.getInstance().isRunExperiments());
    enableRunExperimentsParam
        .addConfigParameterListener(new ConfigParameterListener() {

          @Override
          public void configParameterChanged(ConfigParameter param) {
            DasuConfiguration.getInstance().setRunExperiments(
                enableRunExperimentsParam.getValue());
            DasuConfiguration.getInstance().updatePropertiesJson();
            DasuData.getInstance().update("dasu.config.enable.experiments",
                enableRunExperimentsParam.getValue());
            ReportableFact rf = new ReportableFact("configEvent");
            rf.getContentsMap().put("timestamp",
                Util.currentDasuTime());
            rf.getContentsMap().put("event",
                "enable.runExperiments=" + enableRunExperimentsParam.getValue());
            Statistics.getInstance().addReportableFact(rf);
            // Only switching experiments off has an immediate effect here. Switching them on does
            // not start anything.
            if (!enableRunExperimentsParam.getValue() && DasuManager.getInstance() != null) {
              DasuManager.getInstance().stopAME();
            }

          }

        });

    config_model.addLabelParameter2("dasu.config.privacynote");

    if (pi_az.getUtilities().compareVersions("2.5.0.2", pi_az.getAzureusVersion()) <= 0)
      config_model.addHyperlinkParameter2("aqualab.teamSig",
          "http://research-lab.example");
    else {
      config_model.addLabelParameter2("aqualab.teamSig");
    }

    // The model we expose to Vuze... contains basic info about this plugin
    model = pi_az.getUIManager().createBasicPluginViewModel("Dasu Logs");

    // We hide activity and progress because Dasu has no activity / progress to
    // report
    model.getActivity().setVisible(false);
    model.getProgress().setVisible(false);

    // Add UI tab in Vuze
    uiListener = new UIManagerListener() {
      public void UIAttached(UIInstance instance) {
        // The Dasu view is added only for SWT interfaces, and it is removed again when that
        // interface detaches.
        if (instance instanceof UISWTInstance) {
          swtInstance = (UISWTInstance) instance;

          myView = new DasuView();

          swtInstance.addView(UISWTInstance.VIEW_MAIN,
              "Dasu", myView);
        }
      }

      public void UIDetached(UIInstance instance) {
        if (instance instanceof UISWTInstance) {
          swtInstance.removeViews(UISWTInstance.VIEW_MAIN,
              "Dasu");
          swtInstance = null;
        }
      }
    };

    pi_az.getUIManager().addUIListener(uiListener);

    // Listen for the uninstall start
    updateListener = new UpdateManagerListener() {

      @Override
      public void checkInstanceCreated(UpdateCheckInstance uci) {
        // Records when an uninstall check started, for unload to compare against.
        if (uci.getType() == UpdateCheckInstance.UCI_UNINSTALL) {
          uninstallRequest = Util.currentTimeMillis();
        }
      }
    };

    pi_az.getUpdateManager().addListener(updateListener);

    // Handler for the Vuze Logging events
    logListener = new LoggerChannelListener() {

      public void messageLogged(int type, String content) {
        // Every message on the Dasu channel is mirrored into the plugin's log area.
        model.getLogArea().appendText(content + "\n");
      }

      @Override
      public void messageLogged(String str, Throwable error) {
        model.getLogArea().appendText(str + ": " + error.toString() + "\n");
      }
    };

    // Display everything we log on Vuze
    pluginLog.addListener(logListener);

    // Detect when Vuze is initialized
    initializationCompleteListener = new PluginListener() {

      @Override
      public void closedownComplete() {
        // Nothing to do
      }

      @Override
      public void closedownInitiated() {
        // Nothing to do
      }

      @Override
      public void initializationComplete() {
        // Finalize initialization and start managers
        Main.this.getDasuTime();

        String tz = TimeZone.getDefault().getDisplayName(
            TimeZone.getDefault().getDSTSavings() != 0,
            TimeZone.LONG);
        long initUserUtc = Util.currentTimeMillis();
        long initNtpLocal = Util.currentDasuTime();
        long initNtpUtc = Util.currentGMTTime();
        LOGGER.info("CONFIG: currentMillis(): " + new Date(initUserUtc) + " "
            + initUserUtc);
        LOGGER.info("CONFIG: currentDasu(): " + new Date(initNtpLocal) + " "
            + initNtpLocal);
        LOGGER.info("CONFIG: currentGMT(): " + new Date(initNtpUtc) + " "
            + initNtpUtc);
        LOGGER.info("CONFIG: TimeZone(): " + tz);

        LOGGER.info("Initializing dasu version "
            + Main.pi_az.getPluginVersion());

        // The domain is resolved before the properties are initialized, because
        // initializeProperties takes it as input.
        String domain = getDomainName();
        DasuConfiguration.getInstance().initializeProperties(domain);

        logPlugin("Initializing Dasu version " + Main.pi_az.getPluginVersion());

        // The DB manager is started before the Dasu manager.
        startDBManager();
        startDasuManager();

        // Set before the update timer starts. From here on, unload performs the full teardown,
        // including destroying that timer.
        initialized = true;

        startUpdateConfigTimer();
      }

    };

    pi_az.addListener(initializationCompleteListener);
  }

  /**
   * Download a configuration at a specified interval.
   */
  public static void startUpdateConfigTimer() {
    updateConfigTimer = createTimer("DasuUpdateConfigTimer");
    // The frequency is configured in seconds, and the timer takes milliseconds. For example, 3600
    // gives 3600000.
    updateConfigTimer.addPeriodicEvent(DasuConfiguration
        .getInstance().getUpdateCheckFreqSec() * 1000, new ITimerEventPerformer() {

      @Override
      public void perform(ITimerEvent event) {
        JSONObject json = DasuManager
            .getInstance()
            .getConfigService()
            .GETData(
                DasuConfiguration.DASU_SCIPT_UPDATE_CONFIG
                    + DasuConfiguration.getInstance()
                        .getResourceScriptRequest());
        // A reply must hold more than one field to be applied. Null or single-field replies leave
        // the configuration unchanged.
        if (json != null && json.length() > 1) {
          LOGGER.info("CONFIG: Remote configuration update");
          DasuConfiguration.getInstance().updatePropertiesJson(json);
        }
      }
    });
  }

  protected void writeAndLoadFile(ResourceDownloader downloader, InputStream data) {
    // The file is named after the downloader's name from its last '/' onward, placed under the
    // plugin directory.
    File outputFile = new File(getDir() + File.separatorChar
        + downloader.getName().substring(downloader.getName().lastIndexOf('/')));

    // Any existing file is removed first so that the new download replaces it.
    if (outputFile.exists()) {
      outputFile.delete();
    }

    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
      int c;
      while ((c = data.read()) != -1) {
        out.write(c);
      }
      out.flush();

      // The URL is recorded only if the whole stream was written without an IOException.
      urls.add(outputFile.toURL());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Calls unload to remove the plugin from memory
   */
  protected void finalize() throws Throwable {
    unload();
  }

  /**
   * Unload this plugin from memory
   */
  @Override
  public void unload() throws PluginException {
    // An unload before initializationComplete has run does nothing, because the managers, timer
    // and listeners handled below have not been fully set up yet.
    if (initialized) {
      initialized = false;
      // An unload within 10 seconds of an uninstall request is treated as the
      // user actually removing Dasu.
      if (Util.currentTimeMillis() - uninstallRequest < 10000) {
        ReportableFact rf = new ReportableFact("configEvent");
        rf.getContentsMap().put("timestamp",
            Util.currentDasuTime());
        rf.getContentsMap().put("event", "remove.dasu=true");
        Statistics.getInstance().addReportableFact(rf);
      }

      // The shutdown flag must be set before dasuUnload so that createThread stops starting new
      // threads while components are torn down.
      startShutdown();

      try {
        try {
          dasuUnload();

          pluginLog.removeListener(logListener);
          pi_az.getUIManager().removeUIListener(uiListener);
          pi_az.getUpdateManager().removeListener(updateListener);
          pi_az.removeListener(pluginListener);
          pi_az.removeListener(initializationCompleteListener);
          // swtInstance is null if no SWT interface was attached, or if it has already detached.
          if (swtInstance != null) {
            swtInstance.removeViews(UISWTInstance.VIEW_MAIN,
                "Dasu");
          }
          config_model.destroy();
          model.destroy();

          myView = null;

          updateConfigTimer.destroy();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Start Dasu Manager
   */
  private void startDasuManager() {
    try {
      // DasuManager is started on its own daemon thread, which is kept in dasuManager.
      dasuManager = createThread("DasuManager", new DasuManager());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Start DB Manager
   */
  private void startDBManager() {
    try {
      createThread("DasuDBManager",
          DBReporterManager.getInstance());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Restart Dasu Manager
   */
  public void restartDasuManager() {
    // A restart happens only if a manager exists and is running. Otherwise nothing is started.
    if ((DasuManager.getInstance() != null)
        && DasuManager.getInstance().isRunning()) {
      DasuManager.getInstance().stop();

      startDasuManager();
    }
  }

  /**
   * Get and initialize the Dasu time
   */
  private void getDasuTime() {
    long offset = -1;
    try {
      // The offset from the NTP pool is negated before it is stored. If any lookup or socket error
      // occurs, the offset stays -1 and is still passed on.
      offset = -1 * SntpClient.getOffset(System.getProperty("dasu.ntp.server", "pool.ntp.org"));
    } catch (SocketException e) {
    } catch (UnknownHostException e) {
    } catch (IOException e) {
    }
    Util.setDasuTimeOffset(offset);
  }

  /**
   * @return The current platform of Dasu (Windows, Mac OS X or Linux)
   */
  public static String getPlatform() {
    String platform = null;
    if (Main.getPluginInterface() == null) {
      // stand-alone (the samplers' main): no host, so the OS name decides
      String os = System.getProperty("os.name");
      platform = os.startsWith("Windows") ? "windows" : os.startsWith("Mac") ? "OSX" : "linux";
    } else if (Main.getPluginInterface().getUtilities().isWindows()) {
      platform = "windows";
    } else if (Main.getPluginInterface().getUtilities().isOSX()) {
      platform = "OSX";
    } else {
      // Any platform other than Windows or OS X is reported as "linux".
      platform = "linux";
    }
    return platform;
  }

  /**
   * @return The Vuze plugin interface.
   */
  public static PluginInterface getPluginInterface() {
    return Main.pi_az;
  }

  /**
   * @return The current directory of Dasu
   */
  public static String getDir() {
    return Main.pi_az.getPluginconfig().getPluginUserFile("").getAbsolutePath();
  }

  public static GlobalManager getGlobalManager() {
    return AzureusCoreImpl.getSingleton().getGlobalManager();
  }

  /**
   * Write messages on Vuze's log
   * 
   * @param text
   *          The content of the message to log
   */
  public static void logPlugin(String text) {
    pluginLog.log("[" + new Date() + "]: " + text);
  }

  /**
   * Write messages on Vuze's log
   * 
   * @param text
   *          The content of the message to log
   */
  public static void logVuzeInfo(String text) {
    org.gudy.azureus2.core3.logging.Logger.log(new LogEvent(LogIDs.PLUGIN, LogEvent.LT_INFORMATION,
        "[Dasu] " + text));
  }

  /**
   * Write messages on Vuze's log
   * 
   * @param text
   *          The content of the message to log
   */
  public static void logVuzeWarning(String text) {
    org.gudy.azureus2.core3.logging.Logger.log(new LogEvent(LogIDs.PLUGIN, LogEvent.LT_WARNING,
        "[Dasu] " + text));
  }

  /**
   * Write messages on Vuze's log
   * 
   * @param text
   *          The content of the message to log
   */
  public static void logVuzeError(String text) {
    org.gudy.azureus2.core3.logging.Logger.log(new LogEvent(LogIDs.PLUGIN, LogEvent.LT_ERROR,
        "[Dasu] " + text));
  }

  /**
   * Get and set the public IP address.
   * 
   * @return The public IP address.
   */
  public static String getPublicIpAddressFirstTime() {
    checkForLocalIpAddress();

    try {

      if (Main.getPluginInterface().getUtilities().getPublicAddress() != null) {
        NetworkAdminASNLookupImpl.getInstance().setAddress(
            Main.getPluginInterface().getUtilities().getPublicAddress());
        // InetAddress.toString() has the form "host/address". Taking substring(1) drops the
        // leading slash when no host name is attached.
        String ip = Main.getPluginInterface().getUtilities()
            .getPublicAddress().toString().substring(1);
        publicIp = ip;
        return ip;
      } else {
        String s = getLocalPublicAddress();
        // A local address starting with 192.168 is not treated as public. null is returned, and
        // publicIp keeps its previous value.
        if (s.startsWith("192.168")) {
          return null;
        } else {
          publicIp = s;
          return s;
        }
      }
    } catch (Exception e) {
      LOGGER.warning(e.getMessage());
    }
    return null;
  }

  public static String getPublicIpAddress() {
    try {
      checkForLocalIpAddress();

      if (Main.getPluginInterface().getUtilities().getPublicAddress() != null) {
        NetworkAdminASNLookupImpl.getInstance().setAddress(
            Main.getPluginInterface().getUtilities().getPublicAddress());
        String ip = Main.getPluginInterface().getUtilities()
            .getPublicAddress().toString().substring(1);

        // The configuration is loaded if the UUID is not yet known, before an ipChange fact is
        // queued.
        if (DasuConfiguration.getInstance().getUUID() == null) {
          DasuConfiguration.getInstance().loadPropertiesJson();
        }

        // Reports an address change. The first address seen is also reported, with oldIp and newIp
        // both set to it.
        if (publicIp != null && !ip.equals(publicIp)) {
          ReportableFact rf = new ReportableFact("ipChange");
          rf.getContentsMap().put("oldIp", publicIp);
          rf.getContentsMap().put("newIp", ip);
          rf.getContentsMap()
              .put("localIp", getLocalIPAddress().getHostAddress());
          // ipChange timestamps use GMT time, while config events use Dasu time.
          rf.getContentsMap().put("timestamp", Util.currentGMTTime());
          Statistics.getInstance().addReportableFact(rf);
        } else if (publicIp == null && ip != null && ip.length() > 0) {
          ReportableFact rf = new ReportableFact("ipChange");
          rf.getContentsMap().put("oldIp", ip);
          rf.getContentsMap().put("newIp", ip);
          rf.getContentsMap()
              .put("localIp", getLocalIPAddress().getHostAddress());
          rf.getContentsMap().put("timestamp", Util.currentGMTTime());
          Statistics.getInstance().addReportableFact(rf);
        }

        // publicIp is updated only after the comparison above, so it still holds the old address
        // while the change is reported.
        publicIp = ip;
        return ip;
      } else {
        String s = getLocalPublicAddress();
        if (s.startsWith("192.168")) {
          return null;
        } else {
          publicIp = s;
          return s;
        }
      }
    } catch (Exception e) {

    }
    return null;
  }

  /**
   * @return The current local IP address
   */
  public static String getCurrentLocalIpAddress() {
    return localIp;
  }

  /**
   * @return The current public IP address.
   */
  public static String getCurrentPublicIpAddress() {
    return publicIp;
  }

  /**
   * Check if we are using a local address
   */
  private static void checkForLocalIpAddress() {
    try {
      InetAddress[] addresses = InetAddress.getAllByName(InetAddress
          .getLocalHost().getHostName());
      for (InetAddress addr : addresses) {
        if (addr.isSiteLocalAddress()) {
          NetworkInterface eth = NetworkInterface.getByInetAddress(addr);
          String interfaceName = getInterfaceName();
          // localIp is set only for a site-local address on the interface named by
          // getInterfaceName. Otherwise it keeps its earlier value, which may be null.
          if (eth != null && eth.getDisplayName().equals(interfaceName)) {
            localIp = addr.getHostAddress();
          }
        }
      }
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (SocketException e) {
      e.printStackTrace();
    }
  }

  /**
   * Obtains the system local IP address
   * 
   * @return <b>InetAddress</b> The Local IP Address.
   */
  public static InetAddress getLocalIPAddress() {
    URL objLocalURL = null;
    String strLocalHostName = null, strLocalProtocol = null;
    Socket objLocalSocket = null;
    InetAddress objLocalHost = null;

    try {
      objLocalURL = new URL(System.getProperty("dasu.localaddress.url", "http://www.google.com"));
      strLocalHostName = objLocalURL.getHost();
      strLocalProtocol = objLocalURL.getProtocol();

      if (objLocalURL.getPort() != -1) {
        objLocalSocket = new Socket(strLocalHostName, objLocalURL.getPort());
      } else if (strLocalProtocol.equalsIgnoreCase("http")) {
        objLocalSocket = new Socket(strLocalHostName, 80);
      } else if (strLocalProtocol.equalsIgnoreCase("https")) {
        objLocalSocket = new Socket(strLocalHostName, 443);
      }

      // The local end of a socket connected to an outside host gives the address of the interface
      // used for outbound traffic. Any failure, including no connection, returns null.
      objLocalHost = objLocalSocket.getLocalAddress();

    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (objLocalSocket != null)
          objLocalSocket.close();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    return objLocalHost;
  }

  private static String interfaceName = null;

  /**
   * Obtains the system local network interface name
   * 
   * @return <b>String</b> The Local Network interface Name.
   */
  public static String getInterfaceName() {
    // The name is computed once and cached. Later network changes are not picked up.
    if (interfaceName != null) {
      return interfaceName;
    }

    String ret = "eth0";

    try {
      NetworkInterface eth = NetworkInterface
          .getByInetAddress(Main.getLocalIPAddress());
      if (eth != null) {
        ret = eth.getDisplayName();
      }
    } catch (Exception e) {
      // On any error, "eth0" is cached and returned from then on.
      interfaceName = "eth0";
      return "eth0";
    }

    interfaceName = ret;
    return ret;
  }

  /**
   * Obtains the system local network MAC address
   * 
   * @return <b>String</b> The Local Network MAC Address.
   */
  public static String getInterfaceMAC() {
    String ret = "eth0";

    try {
      NetworkInterface eth = NetworkInterface.getByInetAddress(InetAddress
          .getLocalHost());
      if (eth != null) {
        byte[] mac = eth.getHardwareAddress();

        StringBuilder macaddress = new StringBuilder();

        if (mac != null) {
          for (int i = 0; i < mac.length; i++) {
            // Each byte is written as two uppercase hex digits, joined by dashes, e.g.
            // 00-1A-2B-3C-4D-5E.
            macaddress.append(String.format("%02X%s", mac[i],
                (i < mac.length - 1) ? "-" : ""));
          }

          ret = macaddress.toString();
        }
      }
    } catch (UnknownHostException e) {
      // "unk" is returned when the host or interface cannot be queried.
      return "unk";
    } catch (SocketException e) {
      return "unk";
    }

    return ret;

  }

  /**
   * The local public IP address
   * 
   * @throws UnknownHostException
   * 
   * @return The local address
   */
  private static String getLocalPublicAddress() throws UnknownHostException {
    InetAddress[] addresses = InetAddress.getAllByName(InetAddress
        .getLocalHost().getHostName());
    for (InetAddress addr : addresses) {
      // Returns the first address for the host name that is not site-local. If every address is
      // site-local, the result is an empty string.
      if (!addr.isSiteLocalAddress()) {
        return addr.getHostAddress();
      }
    }
    return "";
  }

  /**
   * @return Whether Dasu is currently shutting down
   */
  public static boolean isShuttingDown() {
    return isShuttingDown;
  }

  /**
   * @return A shared random generator, created on first use
   */
  public static Random getRandom() {
    // Created on first use and shared by all callers afterwards.
    if (rand == null) {
      rand = new Random();
    }
    return rand;
  }

  /**
   * Create a new thread
   * 
   * @param name
   *          Thread name
   * @param target
   *          Runnable object
   * @return a reference to the new thread
   */
  public static Thread createThread(String name, Runnable target) {
    LOGGER.info("THREAD: Main.class: createThread: " + target.toString() + " "
        + target.getClass().getClassLoader());

    Thread t = new Thread(target);
    // Daemon threads do not keep the JVM alive when the host closes.
    t.setDaemon(true); // be nice
    t.setName(name);

    // During shutdown the thread is still created and returned, but never started. Callers get a
    // thread that is not running.
    if (!isShuttingDown()) { // don't start threads when shutting down
      t.start();
    }

    return t;

  }

  public static DatabaseReporter getReporter() {
    // In simulation mode, reports go to the null reporter instead of the callback reporter.
    if (DasuManager.USE_SIMULATION_V2) {
      return NullReporter.getInstance();
    } else {
      return CallbackReporter.getInstance();
    }
  }

  /**
   * Create a timer
   * 
   * @param name
   *          Timer name
   * @return a reference to the timer
   */
  public static ITimer createTimer(String name) {
    return new AzureusTimer(Main.getPluginInterface().getUtilities()
        .createTimer(name), name);
  }

  /**
   * Finalize Dasu unloading
   */
  public static void dasuUnload() {
    // Begin shutting down Dasu components.

    LOGGER.info("STOP: Stopping DasuView");
    // stop DasuView
    if (DasuData.getInstance().getUi() != null)
      DasuData.getInstance().getUi().stopDasuView();

    LOGGER.info("STOP: Stopping ping manager");
    // kill off PingManager
    PingManager.stop();

    // Stop the statistics before the DBManager goes down.
    try {
      LOGGER.info("STOP: Stopping stat manager");
      StatManager.stop();
    } catch (Exception e) {
      e.printStackTrace();
    }

    LOGGER.info("STOP: Stopping statistics");
    Statistics.getInstance().stop();

    LOGGER.info("STOP: Stopping db manager");
    // stop db
    DBReporterManager.getInstance().stop();

    // stop Dasu Manager
    LOGGER.info("STOP: Stopping dasu manager");
    if (DasuManager.getInstance() != null) {
      DasuManager.getInstance().stop();
    }

    // Configuration is saved after the managers have stopped, so it reflects the final state.
    DasuConfiguration.getInstance().updatePropertiesJson();

    LOGGER.info("STOP: done...");
  }

  /**
   * Called to flag the plugin is shutting down
   */
  protected static void startShutdown() {
    isShuttingDown = true;
  }

  /**
   * Return the domain name of the user or default if it cannot be obtained The
   * default value is "default"
   * 
   * @return The domain name
   */
  public static String getDomainName() {
    // Only a real domain is cached. A result of "default" leaves the next call free to retry the
    // lookup.
    if (dasuDomain == null || dasuDomain.equals("default")) {
      String myDomain = "default";
      String myIp = null;

      myIp = getPublicIpAddressFirstTime();
      LOGGER.info("getPublicIpAddressFirstTime() => ip: " + myIp);

      // Without a usable public address, the domain stays "default".
      if (myIp != null) {
        String domain = null;
        Record[] records = Util.doLookup(new String[] { "-x", myIp });

        // A failed reverse lookup returns "default" without storing it in dasuDomain, so the next
        // call tries again.
        if (records == null) {
          return myDomain;
        }

        if (records.length > 0) {
          domain = records[0].toString();
        }

        if (domain != null) {
          String[] parts = domain.split("\\.");
          int length = parts.length;

          // Keeps three labels when there are more than three and the last label is shorter than
          // three characters, otherwise two. For example, "host.example.co.uk" gives
          // "example.co.uk" and "a.b.example.com" gives "example.com".
          if (length > 3 && parts[length - 1].length() < 3)
            myDomain = parts[length - 3] + "." + parts[length - 2] + "."
                + parts[length - 1];
          else
            myDomain = parts[length - 2] + "." + parts[length - 1];
        }
      }
      LOGGER.fine("IP " + myIp);
      LOGGER.fine("DOMAIN " + myDomain);
      dasuDomain = myDomain;
      return myDomain;
    }
    else
      return dasuDomain;
  }

  /**
   * This method does the following operations: 1. Create a connection to the
   * specified url 2. Reads the downloaded content 3. Put the content into a
   * Properties object 4. Returns the Properties object
   * 
   * @param url
   *          the URL
   * @param timeout
   *          the download timeout
   */
  @Deprecated
  public static Properties downloadFromURL(String url, int timeout) {
    InputStream is = null;

    ResourceDownloader dl = null;

    Properties details = new Properties();
    try {
      dl = rd_factory.create(new URL(url));

      // Wraps the downloader so that a stalled transfer fails after the given timeout, in
      // milliseconds.
      dl = rd_factory.getTimeoutDownloader(dl, timeout);

      is = dl.download();

      // On any failure the returned Properties is empty, never null. getPropertiesFromServer
      // relies on this to decide whether to retry.
      details.load(is);

      dl.cancel();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (ResourceDownloaderException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return details;
  }

  /**
   * Download a file from the specified url and put it to destinationDir
   * directory into the localFileName file
   * 
   * @param url
   *          The url to download the resource specifies as a string
   * @param localFileName
   *          The name of the local file
   * @param destinationDir
   *          The directory which contains the destination file
   * 
   * @return True if the file has been successfully downloaded, false otherwise
   */
  @Deprecated
  public static boolean downloadFileFromURL(String url, String localFileName,
      String destinationDir) {
    return downloadFileFromURL(url, destinationDir + File.separator
        + localFileName);
  }

  /**
   * Download a file from the specified url and put it to destinationDir into
   * the localFileName file
   * 
   * @param url
   *          the URL to download the resource specifies as a string
   * @param file
   *          The local path file
   * @return True if the file has been successfully downloaded, false otherwise
   */
  @Deprecated
  public static boolean downloadFileFromURL(String url, String file) {
    // Copies in 1 KB chunks.
    int chunkSize = 1024;
    URLConnection uCon = null;
    int ByteRead;
    int ByteWritten = 0;

    OutputStream outStream = null;
    InputStream is = null;

    try {
      URL Url;
      byte[] buf;
      Url = new URL(url);
      outStream = new BufferedOutputStream(new FileOutputStream(file));

      uCon = Url.openConnection();
      is = uCon.getInputStream();
      buf = new byte[chunkSize];
      while ((ByteRead = is.read(buf)) != -1) {
        outStream.write(buf, 0, ByteRead);
        ByteWritten += ByteRead;
      }
      LOGGER.info("Downloaded Successfully (" + url + ")");

    } catch (Exception e) {
      // Every exception, not only timeouts, is logged as a timeout and reported as false.
      LOGGER.info("downloadFileFromURL: Timeout: " + url);
      return false;
    } finally {
      try {
        if (is != null) {
          is.close();
        }
        if (outStream != null) {
          outStream.close();
        }
      } catch (IOException e) {
        LOGGER.warning("downloadFileFromURL: File not found!: " + file);
        return false;
      }
    }

    return true;
  }

  /**
   * Get Properties from the given URL
   * 
   * @param url
   *          The url to retrieve properties from
   * @return a list of properties
   */
  public static HashMap<String, String> getPropertiesFromServer(String url) {
    Properties listProperties = null;
    HashMap<String, String> retList = new HashMap<String, String>();
    // Blocks the caller until the server returns at least one property. Each attempt waits up to
    // 30000 ms, and failures are retried every 60 seconds with no upper limit.
    while (listProperties == null || listProperties.isEmpty()) { // load value
                                                                  // from the
                                                                  // URL
      LOGGER.info("DasuManager: Connecting to " + url);
      listProperties = downloadFromURL(url, 30000);
      if (listProperties.isEmpty()) { // unable to open connection or timeout
        LOGGER.warning("DasuManager: ERROR loading " + url);
        LOGGER.info("DasuManager: Retrying url in 60 seconds... ");

        try {
          Thread.sleep(60 * 1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

    } // keep retrying after 60 seconds

    if (listProperties != null) {
      Integer i = 1;
      // Reads "key.1", "key.2", ... in order and stops at the first missing number. With key.1,
      // key.2 and key.4, only the first two are returned.
      while (listProperties.containsKey("key." + i.toString())) {
        String key = "key." + i.toString();
        retList.put(key, (String) listProperties.get(key));
        i++;
      }
      return retList;
    } else {
      return retList;
    }
  }

  public static void saveObject(Serializable object, String filename) {
    try {
      ObjectOutputStream objstream = new ObjectOutputStream(
          new FileOutputStream(filename));
      objstream.writeObject(object);
      objstream.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static Object loadObject(String filename) {
    Object object = null;
    try {
      File f = new File(filename);
      // A missing path, a directory, or any read or class error all give null.
      if (f.isFile()) {
        ObjectInputStream objstream = new ObjectInputStream(
            new FileInputStream(f));
        object = objstream.readObject();
        objstream.close();
      }
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    } catch (ClassNotFoundException e) {
    }
    return object;

  }

  public static int getId(Download d) {
    // Simulated downloads keep the id they were given instead of a hashed one.
    if (d instanceof SimulatedDownload) {
      return ((SimulatedDownload) d).getDownloadId();
    }
    try {
      // Create MessageDigest object for SHA
      MessageDigest md = MessageDigest.getInstance("SHA");

      // Input the name and creation time
      md.update(d.getName().getBytes());
      md.update(Util.convertLong(d.getCreationTime()));

      byte[] hash = md.digest();

      // The digest bytes are turned into a String and then hashed, folding the SHA result into an
      // int id. The same name and creation time always give the same id.
      return new String(hash).hashCode();
    } catch (NoSuchAlgorithmException e) {
      // Used only if SHA is unavailable: the name's hash plus the creation time, truncated to an
      // int.
      return (int) (d.getName().hashCode() + d.getCreationTime());
    }

  }

}
