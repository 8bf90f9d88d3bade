/*
 * Puts a browser view into the host client's SWT UI. A local HTTP server feeds the page, and Java
 * callbacks are exposed to the page's JavaScript. The first initialize starts the server, either
 * from the ui folder on disk or, once the updater is ready, from in-memory files. Later views
 * reuse that port. The page calls dasu_loaded once ready, and only after that do syncExecJs and
 * asyncExecJs push script to the main browser and to every popup browser. The last created
 * instance is kept in a static field so popups can bind their callbacks.
 */
package edu.melvatix.dasu.ui;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.types.SourceType;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.ui.swt.Utils;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEvent;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;

public class DasuView implements UISWTViewEventListener {

	public static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
    public static final String VIEWID = "Dasu";
    /**
     * Prefix of every JavaScript function name bound below, so the page calls dasu_loaded,
     * dasu_update and so on.
     */
    private static final String jsname = "dasu_";
    
    /**
     * First port tried; startHttpServer moves upward from here until a bind succeeds.
     */
    private static final int basePort = 30000;
	private static final int backlog = 1000;
    public DasuData dd;
    
    /**
     * Set by each constructor call, so getInstance returns the most recently created view.
     */
    private static DasuView self;
    
	private Display display;
    
    private Browser browserUi = null;
    /**
     * Popup browsers shared by all instances; every access is synchronized on the list itself,
     * because script pushes iterate it and may remove from it.
     */
    private static ArrayList<Browser> browsers = new ArrayList<>();
    
    /**
     * Together with serverPort these keep later initialize calls from starting a second server:
     * starting is set while the server is being brought up, and failed is set when the wait thread
     * is interrupted.
     */
    protected boolean starting = false;
    protected boolean failed = false;
    
    private boolean isCreated = false;
    private boolean
    	isLoaded = false;
    
    /**
     * Stays -1 until a server is bound, then holds the port actually in use.
     */
    private int serverPort = -1;
    private HttpHandler handler;
    HttpServer server = null;
    
    /**
     * Maps a path without its leading slash to file bytes; set from the updater just before the
     * zip-backed server starts.
     */
    private HashMap<String, ByteArrayOutputStream> 
    	uiFiles = null;
    
    public boolean isLoaded(){ return isLoaded; }
    /**
     * Registers this view with the shared DasuData so data changes can be pushed to the page.
     */
    public DasuView(){
    	self = this;
        dd = DasuData.getInstance();
        dd.setUi(this);
    }
    
    /**
     * Serves files from the "ui" folder under Main.getDir(), for the mode that skips UI updates.
     */
    public class PageHandler implements HttpHandler{
		@Override
		public void handle(HttpExchange e) throws IOException {
            File base = new File(Main.getDir() + File.separator + "ui").getCanonicalFile();
            // Canonical paths resolve ".." and links, so the request path is compared by where it
            // really points.
            File f = new File(Main.getDir() + File.separator + "ui" + e.getRequestURI().getPath()).getCanonicalFile();
            // Files that do not exist, or whose resolved path is not strictly below the ui folder,
            // get 404; "/a/../../x" resolves outside base and fails the prefix check.
            if(!f.exists() || !f.getPath().startsWith(base.getPath() + File.separator)){
                e.sendResponseHeaders(404, 0);
                e.getResponseBody().close();
                return;
            }
            // A length of 0 makes the response chunked, since the file size is not sent.
            e.sendResponseHeaders(200, 0);
            OutputStream os = e.getResponseBody();
            FileInputStream fr = new FileInputStream(f);
            try {
            byte[] buf = new byte[1024];
            int len = 0;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			while((len = fr.read(buf)) > 0) { os.write(buf, 0, len); }
            } finally {
			fr.close();
			e.close();
            }
		}
    }
    
    /**
     * Serves the UI files held in memory after the updater is ready.
     */
    public class ZipPageHandler implements HttpHandler{
    	@Override
    	public void handle(HttpExchange e) throws IOException {
    		// Drops the leading slash, so "/index.html" becomes the key "index.html".
    		String str = e.getRequestURI().getPath().substring(1);
    		if(!uiFiles.containsKey(str)){
    			e.sendResponseHeaders(404, 0);
    			e.getResponseBody().close();
    			return;
    		}
    		e.sendResponseHeaders(200, 0);
    		OutputStream os = e.getResponseBody();
    		try {
    		os.write(uiFiles.get(str).toByteArray());
    		} finally {
    		e.close();
    		}
    	}
    }
    
    /**
     * Binds to localhost only. On each BindException the next port is tried, so if 30000 and 30001
     * are taken it returns 30002, the port the page must be loaded from.
     */
    public int startHttpServer(int port, HttpHandler handler){
    	while (true) {
			try {
				server = HttpServer.create(new InetSocketAddress("localhost", port), backlog);
			} catch(BindException e) {
				port++;
				continue;
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
		// One context at "/" sends every path to the given handler.
		server.createContext("/", handler);
		server.start();
		return port;
    }
    
    public static DasuView getInstance(){
    	return self;
    }
    
	@Override
	public String getFullTitle() {
		return VIEWID;
	}
	@Override
	public String getData() {
		return VIEWID;
	}
	@Override
	public boolean eventOccurred(UISWTViewEvent event) {
		// Returns false to the host only for a second CREATE while a view exists; all other events
		// return true.
		switch (event.getType()) {
			case UISWTViewEvent.TYPE_CREATE:
				if (isCreated){
					return false;
				}
				isCreated = true;
				break;
	
			case UISWTViewEvent.TYPE_INITIALIZE:
				initialize((Composite)event.getData());
				break;
	
			case UISWTViewEvent.TYPE_LANGUAGEUPDATE:
				// A locale change before the page has loaded is skipped here; LoadedFunction sends
				// the locale once loading completes.
				if (isLoaded)
					asyncExecJs( "ui_setLocale('" + Locale.getDefault().toString() + "')");
				break;
	
			case UISWTViewEvent.TYPE_DESTROY:
				delete();
				break;
	
		}
		return true;
		
	}
	/**
	 * Clears per-view state but keeps the server and serverPort, so a later initialize points its
	 * new browser at the running server.
	 */
	public void delete() {
		browserUi = null;
		display = null;
		isLoaded = false;
		isCreated = false;
	}
	
	/**
	 * Makes popups opened from a browser live in their own shells. Nested popups get the same
	 * wiring through the recursive call, and callbacks are bound through getInstance, so a
	 * DasuView must exist by then.
	 */
	static void initialize(final Display display, Browser browser) {
		browser.addOpenWindowListener(new OpenWindowListener() {
			@Override
			public void open(WindowEvent event) {
				// Only when the page needs a new browser object is a shell built; handing browser2
				// back through event.browser makes SWT load the page into it.
				if (event.required) {
					Shell shell = new Shell(display);
					shell.setText("New Window2");
					shell.setSize(400, 300);
					shell.setLayout(new FillLayout());
					Browser browser2 = new Browser(shell, SWT.NONE);
					browser2.setJavascriptEnabled(true);
					DasuView.initialize(display, browser2);
					
					DasuView.getInstance().new OpenWebLinkFunction(browser2, jsname + "openWebLink");
			        DasuView.getInstance().new FireActionFunction(browser2, jsname + "fireAction");
			        DasuView.getInstance().new UpdateFunction(browser2, jsname + "update");
			        DasuView.getInstance().new ErrorFunction(browser2, jsname + "error");
			        DasuView.getInstance().new LoadedFunction(browser2, jsname + "loaded");
			        
					event.browser = browser2;
					
					// Added to the shared list so later script pushes also reach this popup.
					synchronized(browsers){
						browsers.add(browser2);
					}
					System.out.println("browser: " + browsers.size() + "  " + browsers);
				}
			}
		});
		// Hiding, showing, closing and title changes of the page's window act on the shell holding
		// that browser.
		browser.addVisibilityWindowListener(new VisibilityWindowListener() {
			@Override
			public void hide(WindowEvent event) {
				Browser browser = (Browser)event.widget;
				Shell shell = browser.getShell();
				shell.setVisible(false);
			}
			@Override
			public void show(WindowEvent event) {
				Browser browser = (Browser)event.widget;
				Shell shell = browser.getShell();
				if (event.location != null) shell.setLocation(event.location);
				if (event.size != null) {
					Point size = event.size;
					// computeSize turns the requested content size into a shell size that includes
					// the window frame.
					shell.setSize(shell.computeSize(size.x, size.y));
				}
				shell.open();
			}
		});
		browser.addCloseWindowListener(new CloseWindowListener() {
			@Override
			public void close(WindowEvent event) {
				Browser browser = (Browser)event.widget;
				Shell shell = browser.getShell();
				shell.close();
			}
		});
		browser.addTitleListener(new TitleListener() {
			@Override
			public void changed(TitleEvent event) {
				Browser browser = (Browser)event.widget;
				Shell shell = browser.getShell();
				shell.setText(event.title);
			}			
		});		
	}
	
	/**
	 * Per-instance version of the popup wiring that binds callbacks to this view. It adds only
	 * close handling, and its popups get the full static wiring.
	 */
	public void addOpenWindowListener(Browser browser, final Display display) {
		browser.addOpenWindowListener(new OpenWindowListener() {
			@Override
			public void open(WindowEvent event) {
				if (event.required) {
					Shell shell = new Shell(display);
					shell.setText("New Window");
					shell.setSize(400, 300);
					shell.setLayout(new FillLayout());
					Browser browser = new Browser(shell, SWT.NONE);
					browser.setJavascriptEnabled(true);
					
					DasuView.initialize(display, browser);
					new OpenWebLinkFunction(browser, jsname + "openWebLink");
			        new FireActionFunction(browser, jsname + "fireAction");
			        new UpdateFunction(browser, jsname + "update");
			        new ErrorFunction(browser, jsname + "error");
			        new LoadedFunction(browser, jsname + "loaded");
			        
					event.browser = browser;
					synchronized(browsers){
						browsers.add(browser);
					}
						
				}
			}
		});
		browser.addCloseWindowListener(new CloseWindowListener() {
			@Override
			public void close(WindowEvent event) {
				Browser browser = (Browser)event.widget;
				Shell shell = browser.getShell();
				shell.close();
			}
		});
	}
	
	/**
	 * Creates the browser and binds the five callbacks, then either reuses the server or starts
	 * it. The callbacks must be bound before the page loads so its scripts can find them.
	 */
	public void initialize(Composite composite) {
        display = composite.getDisplay();
        
        browserUi = Utils.createSafeBrowser(composite, SWT.NONE);        
        browserUi.setJavascriptEnabled(true);
        
        if(DasuManager.USE_SIMULATION_V2){
        	addOpenWindowListener(browserUi, display);
        }
        
        new OpenWebLinkFunction(browserUi, jsname + "openWebLink");
        new FireActionFunction(browserUi, jsname + "fireAction");
        new UpdateFunction(browserUi, jsname + "update");
        new ErrorFunction(browserUi, jsname + "error");
        new LoadedFunction(browserUi, jsname + "loaded");
                 
        // If a server is starting, has failed or is already running, the page is just pointed at
        // serverPort without starting another server.
        if(starting || failed || serverPort != -1){
        	display.syncExec(new Runnable() { public void run() { browserUi.setUrl("http://127.0.0.1:" + serverPort + "/index.html"); }});
        	return;
        }
        starting = true;
        
        // Serves straight from disk through PageHandler, bypassing the updater.
        if(Main.SKIP_UPDATE_UI_RULES){
        	LOGGER.severe("OK if debugging, not for release! Not serving UI from ZIP, or doing anything to keep the UI updated!");
        	handler = new PageHandler();
        	serverPort = startHttpServer(basePort, handler);
            starting = false;
            browserUi.setUrl("http://127.0.0.1:" + serverPort + "/index.html");
        	return;
        }
        
        // Waits off the display thread, because the updater may take a while to become ready.
        Thread t = new Thread(){
        	@Override
        	public void run(){
        		LOGGER.info("Waiting for updater to finish before starting the UI");
        		try {
					// Polls every 500 ms. On shutdown the thread interrupts itself, so the next
					// sleep throws InterruptedException and the failure branch runs.
					while(DasuManager.updater == null || !DasuManager.updater.isReady()) { 
						Thread.sleep(500); 
						if(Main.isShuttingDown()){ this.interrupt(); }
					};
				} catch (InterruptedException e) { e.printStackTrace(); 
					LOGGER.severe("DasuView interrupted while waiting for DasuManager.updater to become ready...");
					failed = true; starting = false; return;
				}
				LOGGER.info("Updater finished, UI can be started");
				// uiFiles is filled before the server starts, so ZipPageHandler never sees it
				// unset.
				uiFiles = DasuManager.updater.getUiData();
	        	handler = new ZipPageHandler();
	        	serverPort = startHttpServer(basePort, handler);
	            starting = false;
	            // Browser calls must run on the display thread, hence syncExec.
	            // delete() may have cleared the view meanwhile; the next view points its browser itself.
	            final Display d = display;
	            if (d != null)
	            	d.syncExec(new Runnable() { public void run() { if (browserUi != null) browserUi.setUrl("http://127.0.0.1:" + serverPort + "/index.html"); }});
        	}
        };
        t.setName("Dasu::ViewWaitThread");
        t.start();
	}
	
	/**
	 * Returns false without running anything until the page has called dasu_loaded. Otherwise it
	 * runs the script on the display thread and waits for it to finish, on the main browser and
	 * then every live popup.
	 */
	public boolean syncExecJs(final String js){
        if(!isLoaded || display == null) { 
            LOGGER.info("not executing because not ready: " + js);
            return false; 
        }
        if(display.isDisposed()) { return false; }
		display.syncExec( new Runnable() {
        	@Override
        	public void run() {
        		if(browserUi != null && !browserUi.isDisposed()) browserUi.execute( js );
        		synchronized(browsers){	
	        		Iterator<Browser> iter = browsers.iterator();
	        		while(iter.hasNext()){
	        			Browser b = iter.next();
	        			// A popup whose execute throws SWTException is removed from the shared
	        			// list; the loop's own iterator removes it, so iteration goes on.
	        			try{
	        				if(!b.isDisposed())
	        					b.execute(js);
	        			} catch(SWTException e) { e.printStackTrace(); iter.remove(); }
	        		}
        		}
            }
        });
		return true;
	}
	
	/**
	 * Same gating and targets as syncExecJs, but queues the work on the display thread and returns
	 * at once, so true means queued, not run.
	 */
	public boolean asyncExecJs(final String js){
        if(!isLoaded || display == null) {
            LOGGER.info("not executing because not ready: " + js);
            return false; 
        }
        if(display.isDisposed()) { return false; }
		
        display.asyncExec( new Runnable() {
        	@Override
        	public void run() {
        		if(browserUi != null && !browserUi.isDisposed()) browserUi.execute( js );
        		synchronized(browsers){
	        		Iterator<Browser> iter = browsers.iterator();
	        		while(iter.hasNext()){
	        			Browser b = iter.next();
	        			try{
	        				if(!b.isDisposed())
	        					b.execute(js);
	        			} catch(SWTException e) { e.printStackTrace(); iter.remove(); }
	        		}
        		}
            }
        });
		return true;
	}
	
	/**
	 * Called by the page when it has finished loading.
	 */
	class LoadedFunction extends BrowserFunction {
		LoadedFunction (Browser browser, String name) {
			super (browser, name);
		}
		@Override
		public Object function (Object[] arguments) {
			LOGGER.info("ui loaded!");
			// isLoaded must be set first, or the asyncExecJs calls below would be dropped as not
			// ready.
			isLoaded = true;
			Locale def = Locale.getDefault();
			String defStr = "";
			if(def != null) defStr = def.toString();
			asyncExecJs("ui_setLocale('" + defStr +"')");
			if(Main.DEBUG) { LOGGER.info("enabling debug mode!"); asyncExecJs("enableDebug();"); }
			// Sends data already held by DasuData to the page now that scripts can reach it.
			DasuData.getInstance().flushToUi();
			return true;
		}
	}
	class OpenWebLinkFunction extends BrowserFunction {
		OpenWebLinkFunction (Browser browser, String name) {
			super (browser, name);
		}
		@Override
		public Object function (Object[] arguments) {
			// Opens the link only for exactly one string argument, otherwise returns false to the
			// page.
			if(arguments.length == 1 && (arguments[0] instanceof String)) {
				Utils.launch((String)arguments[0]);
				return true;
			}
			return false;
		}
	}
	class FireActionFunction extends BrowserFunction {
		FireActionFunction (Browser browser, String name) {
			super (browser, name);
		}
		@Override
		public Object function (Object[] arguments) {
			// Needs exactly two strings, an action type and an action, which are asserted to the
			// rule engine as a fact with source RE.
			if(arguments.length != 2) return false;
			if(!(arguments[0] instanceof String)) return false;
			if(!(arguments[1] instanceof String)) return false;
			
			LOGGER.info("fire action type " + arguments[0] + " action " + arguments[1]);
			AMCoordinatorV2.assertToEngine(SourceType.RE, new FactFireAction((String)arguments[0], (String)arguments[1]));		
			return true;
		}
	}
	//outputs errors from javascript
	class ErrorFunction extends BrowserFunction {
		ErrorFunction (Browser browser, String name) {
			super (browser, name);
		}
		@Override
		public Object function (Object[] arguments) {
			// Expects message, source and line, in that order, and logs them only in debug mode.
			if(arguments.length != 3) return false;
			if(Main.DEBUG)
				LOGGER.severe("Javascript error in ["+arguments[1]+"] on line [" + arguments[2] + "]: " + arguments[0]);
			return true;
		}
	}
	//for updates from the ui -> us
	class UpdateFunction extends BrowserFunction {
		UpdateFunction (Browser browser, String name) {
			super (browser, name);
		}
		@Override
		public Object function (Object[] arguments) {
			// Returns null to the page unless there are two arguments and the first, the key, is a
			// string.
			if(arguments.length != 2) { return null; }
			if(!(arguments[0] instanceof String)) { return null; }
			String key = (String)arguments[0];
			Object newVal = null;
			try {
				// The value arrives as JSON text; if parsing fails, newVal stays null and null is
				// still passed on as the new value.
				newVal= new JSONParser().parse((String)arguments[1]);
			} catch (ParseException e) { e.printStackTrace(); }
			DasuData.getInstance().updateFromUi(key, newVal);
			return true;
		}
	}

	/**
	 * Stops the server at once with no delay for open exchanges; does nothing if no server was
	 * created.
	 */
	public void stopDasuView() {
		if(server != null) server.stop(0);
	}
}
