/*
 * Converts the settings of selected users, kept as key=value property files in a source folder,
 * into a java.util.prefs tree that is exported as XML files into a destination folder, all driven
 * from a two-pane Swing window. The constructor resolves both folders and then builds the panes;
 * the left list model scans the source folder for user names, and the right list shows users
 * exported in this session. Migrate starts a worker thread that, for each selected user, parses
 * the user's files into the desktops and userProperties maps, rebuilds the login node, exports
 * login.xml once, then writes desktop nodes and exports the user's file. Every preference node
 * hangs under a live or test branch chosen by one system property.
 */
package com.peltalor.migration.jtrader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Both list models read jtraderUsers and promarkUsers directly, so a change to either list has to
 * be followed by refresh on the matching model; the worker thread makes its promarkUsers change
 * through invokeLater so that it happens on the event thread.
 */
public class SettingsMigratorFrame extends JFrame {

	/**
	 * readMainProperties, readDesktopProperties and readLoginProperties all resolve their files
	 * against this folder when they are called, so a folder chosen with Change takes effect on the
	 * next migration.
	 */
	private String jtraderFolder;
	/**
	 * Target for login.xml and one <user>.xml per migrated user; choosing another folder empties
	 * the exported-users list.
	 */
	private String promarkFolder;
    

    /**
     * Names shown in the left list, rebuilt by findJTraderUsers in the order listFiles returns
     * them.
     */
    private ArrayList<String> jtraderUsers = new ArrayList<String>();
    /**
     * Holds users exported since start, or since the last Clear or folder change; files already
     * present in the folder are not listed.
     */
    private ArrayList<String> promarkUsers = new ArrayList<String>();
    
    private JList jtraderUsersList;
    private JList promarkUsersList;
    
    private JTraderUsersListModel jtraderUsersListModel;
    private PromarkUsersListModel promarkUsersListModel;
    
    private JLabel jtraderDirectoryField;
    private JLabel promarkDirectoryField;
    
    private JLabel progressLabel = new JLabel();
    
    private JButton migrate = new JButton("Migrate");
    private JButton clear = new JButton("Clear");
    private JButton close = new JButton("Close");
    
    /**
     * One entry per user, holding one map per desktop file in numeric order; each desktop map
     * sends a window key such as window0 to that window's property map. A user's entry is replaced
     * each time the user is read.
     */
    private Map<String, List> desktops = new HashMap<String, List>();
    /**
     * One entry per user with every key=value pair from the user's main properties file, replaced
     * on each read.
     */
    private Map<String, Map> userProperties = new HashMap<String, Map>();
    
    /**
     * WINDOW is also a prefix of WINDOW_COUNT, so any test for WINDOW lines has to exclude
     * WINDOW_COUNT lines.
     */
    private static final String WINDOW_COUNT = "windows.count";
    private static final String WINDOW = "window";
    private static final String BOUNDS = "bounds";
    
    private static final String LOGIN_FILE = "login.xml";
    
    /**
     * Name of the system property read by isLiveEnvironment; only the value false, in any case,
     * selects the test branch.
     */
    private static final String SYSTEM_PROPERTY_LIVE_ENVIRONMENT = "live";
    /**
     * File names in the source folder that belong to the installation as a whole, so
     * findJTraderUsers never lists them as users.
     */
    private static final List JTRADER_PROPERTIES_FILES = new ArrayList();

	static {
		// The Preferences factory is chosen from this property on the first Preferences call, so
		// it has to be set in the static initializer, before any instance method touches
		// Preferences; every node and every exportSubtree call below then goes through that
		// factory.
		System.setProperty("java.util.prefs.PreferencesFactory", "com.peltalor.util.config.XMLPreferencesFactory");
		
		JTRADER_PROPERTIES_FILES.add("JTrader.properties");
		JTRADER_PROPERTIES_FILES.add("JTraderGlobal.properties");
		JTRADER_PROPERTIES_FILES.add("DemoJTraderGlobal.properties");
		JTRADER_PROPERTIES_FILES.add("ChartsHistoryServerConfig.properties");
		JTRADER_PROPERTIES_FILES.add("PatsToESignalCommodityCodeMap.properties");
		JTRADER_PROPERTIES_FILES.add("PatsToESignalMonthCodeMap.properties");
		JTRADER_PROPERTIES_FILES.add("PatsToFidesCommodityCodeMap.properties");
		JTRADER_PROPERTIES_FILES.add("PatsToFidesMonthCodeMap.properties");
		JTRADER_PROPERTIES_FILES.add("PatsToESignalMonthCodeMap.properties");
		JTRADER_PROPERTIES_FILES.add("TimeZone.properties");
	}
    
    /**
     * Folders are resolved first because the left list model scans jtraderFolder as soon as
     * setupFrame creates it.
     */
    public SettingsMigratorFrame() {
        initializeProfileFolders();
        
        setupFrame();
    }
    
    public static void main(String[] args) {
        // The frame is built on the event thread; the constructor shows the window itself, so
        // nothing more is needed here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new SettingsMigratorFrame();
            }
        });
    }
    
    private void setupFrame() {
        
        setTitle("J-Trader Profile Migration Tool");
        
        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        
        JSplitPane centerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        
        // north - center - south panel on the left side of split pane
        JPanel jtraderPanel = new JPanel(new BorderLayout(20, 20));
        jtraderPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));        
        jtraderPanel.add(getJTraderInstallDirPanel(), BorderLayout.NORTH);
        jtraderPanel.add(getJTraderUserList(), BorderLayout.CENTER);
        jtraderPanel.add(getMigrateButtonPanel(), BorderLayout.SOUTH);
        centerPanel.setLeftComponent(jtraderPanel);
        
        // north - center - south panel on the right side of split pane
        JPanel promarkPanel = new JPanel(new BorderLayout(20, 20));
        promarkPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        promarkPanel.add(getPromarkInstallDirPanel(), BorderLayout.NORTH);
        promarkPanel.add(getPromarkUserList(), BorderLayout.CENTER);
        promarkPanel.add(getClearButtonPanel(), BorderLayout.SOUTH);
        centerPanel.setRightComponent(promarkPanel);
        
        c.add(centerPanel, BorderLayout.CENTER);
        c.add(getCloseButtonPanel(), BorderLayout.SOUTH);
        
        // Disposing instead of exiting fires windowClosed, and that listener then exits the
        // process, which also ends any migration thread still running.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.addWindowListener(new WindowListener() {
            public void windowActivated(WindowEvent e) {}
            public void windowClosed(WindowEvent e) {
                System.exit(0);
            }
            public void windowClosing(WindowEvent e) {}
            public void windowDeactivated(WindowEvent e) {}
            public void windowDeiconified(WindowEvent e) {}
            public void windowIconified(WindowEvent e) {}
            public void windowOpened(WindowEvent e) {}
        });
        
        this.setBounds(100, 100, 800, 500);
        this.setVisible(true);
        
        // A proportional divider location needs the split pane to have a size, so it is set only
        // after setVisible has laid out the frame.
        centerPanel.setDividerLocation(.5);
    }
    
    private void initializeProfileFolders() {
    	// Starts from a fixed installation path; when that folder is absent the current working
    	// directory is used, so the left list scans wherever the tool was launched from.
    	jtraderFolder = "C:\\Program Files\\PATS JTrader Client";

        File f = new File(jtraderFolder);
        if (!f.exists()) {
            f = new File(".");
            jtraderFolder = f.getAbsolutePath();
        }
        
        // The destination is built with backslash separators under the user's home directory, with
        // a separate folder for the test branch; the working directory is again used when the
        // folder is absent.
        String userHome = System.getProperty("user.home");
		if (isLiveEnvironment()) {
			promarkFolder = userHome + "\\.promark\\config";
		} else {
			promarkFolder = userHome + "\\.promarkTest\\config";
		}
		
        f = new File(promarkFolder);
        if (!f.exists()) {
            f = new File(".");
            promarkFolder = f.getAbsolutePath();
        }
        
    }

    private Component getJTraderUserList() {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel usersTitle = new JLabel("Select JTrader profiles to migrate");
        usersTitle.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(usersTitle, BorderLayout.NORTH);
        jtraderUsersListModel = new JTraderUsersListModel();
        jtraderUsersList = new JList(jtraderUsersListModel);
        // Migrate is enabled only while at least one row is selected; clearing the selection, as
        // changeJTraderDirectory does, disables it again.
        jtraderUsersList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                boolean value = false;
                int idx[] = jtraderUsersList.getSelectedIndices();
                if (idx != null && idx.length > 0) {
                    // enable the button only while an item is selected
                    value = true;
                }
                migrate.setEnabled(value);
            }
        });
        panel.add(new JScrollPane(jtraderUsersList), BorderLayout.CENTER);
        return panel;
    }
    
    private Component getPromarkUserList() {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel usersTitle = new JLabel("Exported Pro-Mark profiles");
        usersTitle.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(usersTitle, BorderLayout.NORTH);
        promarkUsersListModel = new PromarkUsersListModel();
        promarkUsersList = new JList(promarkUsersListModel);
        panel.add(new JScrollPane(promarkUsersList), BorderLayout.CENTER);
        return panel;
    }

    private Component getMigrateButtonPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        
        migrate.setEnabled(false);
        migrate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The button is disabled when the run starts and re-enabled by the worker through
                // invokeLater once migrateSettings returns, whatever the outcome, because
                // migrateSettings catches its own exceptions.
                migrate.setEnabled(false);
                progressLabel.setText("JTrader profile migration is in progress. Please wait....");
                
                // Migration runs off the event thread so the window keeps repainting;
                // migrateDesktopProperties depends on this, since it blocks in invokeAndWait for
                // its overwrite prompt, which throws an Error when called from the event thread.
                new Thread() {
                    public void run() {
                        migrateSettings();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                migrate.setEnabled(true);
                                progressLabel.setText("JTrader profile migration has finished.");
                            }
                        });
                    }
                }.start();
            }
        });
        
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        buttonPanel.add(migrate);
        
        panel.add(buttonPanel, BorderLayout.EAST);
        return panel;
    }

    private Component getClearButtonPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        
        clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the right-hand list is emptied; files already written to promarkFolder stay
                // on disk.
                promarkUsers.clear();
                promarkUsersListModel.refresh();
            }
        });
        
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        buttonPanel.add(clear);
        
        panel.add(buttonPanel, BorderLayout.EAST);
        return panel;
    }

    private Component getCloseButtonPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Exits at once, even while a migration thread is still writing files.
                System.exit(0);
            }
        });
        
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbCons = new GridBagConstraints();
        
        // Row 1 holds the stretched status label and row 2 the close button at natural size, both
        // centred in the single column.
        gbCons.gridy = 1;
        gbCons.gridx = 1;
        gbCons.anchor = GridBagConstraints.CENTER;
        gbCons.insets = new Insets(2, 2, 2, 2);
        gbCons.weightx = 1.0d;
        gbCons.fill = GridBagConstraints.HORIZONTAL;
        progressLabel.setPreferredSize(new Dimension(300, 20));
        progressLabel.setHorizontalAlignment(JLabel.CENTER);
        progressLabel.setBackground(new Color(200, 175, 150));
        progressLabel.setOpaque(true);
        p.add(progressLabel, gbCons);
        
        gbCons.gridy++;
        gbCons.weightx = 0;
        gbCons.fill = GridBagConstraints.NONE;
        p.add(close, gbCons);
        
        panel.add(p, BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createLoweredBevelBorder());
        
        return panel;
    }
    

    private void migrateSettings() {
        try {
            // Selected names are read once at the start. Each user then goes through five steps
            // whose order matters: the three reads fill userProperties, desktops and the login
            // node, migrateLoginSettings exports that node, and migrateDesktopProperties uses
            // desktops.
            Object[] userNames = jtraderUsersList.getSelectedValues();
            for (int i = 0; i < userNames.length; i++) {
                String user = (String) userNames[i];
                System.out.println("Exporting profile for J-Trader user: " + user);
				// A failure for one user is printed and the loop goes on to the next; for example
				// a missing <user>.properties file makes readMainProperties throw
				// FileNotFoundException, so that user gets no login or desktop output.
				try {
					readMainProperties(user);
	                readDesktopProperties(user);
	                readLoginProperties(user);
	                migrateLoginSettings();
	                migrateDesktopProperties(user);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        } catch (Exception e1) {
            // Reached only by failures outside the per-user try, such as reading the selection or
            // casting a selected value.
            JOptionPane.showMessageDialog(this, e1.getMessage());
        }
    }
    
    private void readLoginProperties(String jtraderUsername) throws IOException, BackingStoreException {
        // Server lists come from the shared global properties file in jtraderFolder, not from the
        // user's own files; the username is only stored as userName.
        File globalPropertiesFile = new File(jtraderFolder, "JTraderGlobal.properties");
		Preferences liveTestNode = getLiveTestNode();
		try {
			// Any login node left by an earlier user is removed first, so the rebuilt node holds
			// only the servers from the current file.
			if(liveTestNode.nodeExists("login")) {
				liveTestNode.node("login").removeNode();
			}

			// The prefix picks which half of the global file is read, e.g. live.hostAddress.count
			// together with live.hostAddress0 and live.hostAddress1 in the live branch.
			String prefix = isLiveEnvironment() ? "live." : "test.";
			
			if(globalPropertiesFile.exists()){
				Properties loginProperties = new Properties();
		        try {
					FileInputStream in = new FileInputStream(globalPropertiesFile);
					loginProperties.load(in);
					in.close();
					
					int count = 0;
					try {
						// A missing or non-numeric count leaves count at 0 and gives an empty
						// array, so no servers are written and server becomes an empty string.
						count = Integer.parseInt(loginProperties.getProperty(prefix + "hostAddress.count"));
					} catch (Exception e) {
						
		                System.out.println("Cannot find any " + (isLiveEnvironment() ? "live" : "test") +" host addresses");
					}
					String[] hostAddresses = new String[count];
					for (int i = 0; i < hostAddresses.length; i++) {
						// A missing numbered key leaves a null entry, which the servers loop and
						// the price-feed loop write as an empty string.
						hostAddresses[i] = (String) loginProperties.get(prefix + "hostAddress" + i);
					}
					
					count = 0;
					try {
						count = Integer.parseInt(loginProperties.getProperty(prefix + "priceFeedAddress.count"));
					} catch (Exception e) {
		                System.out.println("Cannot find any " + (isLiveEnvironment() ? "live" : "test") +" price feed addresses");
					}
					String[] priceFeedAddresses = new String[count];
					for (int i = 0; i < priceFeedAddresses.length; i++) {
						priceFeedAddresses[i] = (String) loginProperties.get(prefix + "priceFeedAddress" + i);
					}
					Preferences hostNode = liveTestNode.node("login").node("servers");	
					liveTestNode.node("login").put("server", hostAddresses.length > 0 ? "socket://" + hostAddresses[0] : "");
					liveTestNode.node("login").put("stasSsl", "false");
					liveTestNode.node("login").put("pddSsl", "false");
					liveTestNode.node("login").put("userName", jtraderUsername);
					
					for (int i = 0; i < hostAddresses.length; i++) {
						hostNode.put(i+"", hostAddresses[i] != null ? "socket://" + hostAddresses[i] : "");
					}
					
					// Price feeds sit under login/servers/price: one feed source with index 0
					// selected, and below it a child node that lists every price feed address with
					// no feed selected (-1).
					Preferences priceNode = hostNode.node("price");
					priceNode.put("priceFeedCount", "1");
					priceNode.put("priceFeedSelected", "0");
					priceNode = priceNode.node("Peltalor Market Data Server");
					priceNode.put("priceFeedCount", priceFeedAddresses.length + "");
					
					priceNode.put("priceFeedSelected", "-1");
					for (int i = 0; i < priceFeedAddresses.length; i++) {
						// Each entry is split at colons, so host:7000 gives IP host and port 7000,
						// and an entry without a colon gives an empty port; password and adapter
						// are always written empty.
						String[] address = (priceFeedAddresses[i] != null ? priceFeedAddresses[i] : "").split(":");
						priceNode.node(i + "").put("priceFeedIP", address[0]);
						priceNode.node(i + "").put("priceFeedPort", address.length > 1 ? address[1] : "");
						priceNode.node(i + "").put("priceFeedPasswd", "");
						priceNode.node(i + "").put("priceFeedAdapter", "");
					}
				} catch (IOException e) {
					throw e;
				}
			}
		} catch (BackingStoreException e) {
			throw e;
		}
    }
    
	private void migrateDesktopProperties(final String jtraderUsername) throws Exception {
	    
		// The target file is named after the source user, so trader1 becomes trader1.xml in
		// promarkFolder.
		File promarkSettings = new File(promarkFolder, jtraderUsername + ".xml");
	    if(promarkSettings.exists()) {
	        final int[] value = new int[1];
	        // The dialog has to run on the event thread while this worker thread waits for the
	        // answer; only Yes continues, since YES_OPTION and OK_OPTION share the value 0, while
	        // No, Cancel or closing the dialog skip this user without writing anything.
	        SwingUtilities.invokeAndWait(new Runnable() {
	            public void run() {
	                value[0] = JOptionPane.showConfirmDialog(SettingsMigratorFrame.this, jtraderUsername + " profile already exists. Do you want to overwrite?", "Confirm", JOptionPane.YES_NO_CANCEL_OPTION);
	            }
	        });
	        if (value[0] != JOptionPane.OK_OPTION) {
	        	return;
	        }
	    }
	    Preferences userNode = getLiveTestNode().node("user");
        Preferences userNameNode = userNode.node(jtraderUsername);
        // firstLogin and desktop type are fixed values written for every migrated user, whatever
        // the source files hold.
        userNameNode.put("firstLogin", "true");
        Preferences desktopNode = userNameNode.node("desktop");
        desktopNode.put("type", "0");
        // Each desktop calls writePromarkPrefs, which exports the whole preference tree every
        // time, so the file ends up holding every desktop; a user with no desktop files gets no
        // file from this step but is still added to the right-hand list.
        List<Map> jtraderDesktops = desktops.get(jtraderUsername);
        if(jtraderDesktops != null) {
	        for(int i = 0; i < jtraderDesktops.size(); i++) {
	        	Map<String, Map> jtraderDesktop = jtraderDesktops.get(i);
	        	writePromarkPrefs(jtraderDesktop, desktopNode, promarkSettings, i);    	
	        }
        }
        // The shared list and its model are changed on the event thread, which is where the
        // right-hand JList reads them.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                promarkUsers.add(jtraderUsername);
                promarkUsersListModel.refresh();
            }
        });
	}

	private void migrateLoginSettings() throws IOException,
			BackingStoreException {
		// Exports whatever readLoginProperties left under the login node. The file is written only
		// when absent, so once login.xml exists, later users leave it unchanged even though their
		// login node was rebuilt.
		Preferences loginNode = getLiveTestNode().node("login");
        File loginSettings = new File(promarkFolder, LOGIN_FILE);
        
        if(!loginSettings.exists()) {	        
            System.out.println("Writing login preference to: " + loginSettings);
        	FileOutputStream fos = new FileOutputStream(loginSettings);
        	loginNode.exportSubtree(fos);
        	fos.close();
        } else {
        	System.out.println("Skipping login.xml file as it already exists.");
        }
	}

	/**
	 * Both branches sit under userRoot/promark, so live and test data never share nodes; the
	 * branch is re-read from the system property on every call.
	 */
	private Preferences getLiveTestNode() {
		Preferences rootNode = Preferences.userRoot();
		Preferences promarkNode = rootNode.node("promark");
		Preferences liveTestNode;
		if(isLiveEnvironment()) {
			liveTestNode = promarkNode.node("pts_live");
		} else {
			liveTestNode = promarkNode.node("pts_test");	
		}
		return liveTestNode;
	}
	
	private boolean isLiveEnvironment() {
		// With the property unset, the default true selects live; values such as no or 0 also
		// count as live, because only false, in any case, turns it off.
		return !System.getProperty(SYSTEM_PROPERTY_LIVE_ENVIRONMENT, "true").equalsIgnoreCase("false");
	}
	
    private void readMainProperties(String jtraderUsername) throws Exception {
        File jtraderDir = new File(jtraderFolder);
        File propertiesFile = new File(jtraderDir, jtraderUsername + ".properties");
        Map<String,String> properties = new HashMap<String, String>();
        // The map is registered before reading starts, so a read failure leaves the user with an
        // empty or partial map.
        userProperties.put(jtraderUsername, properties);
        BufferedReader reader = new BufferedReader(new FileReader(propertiesFile));
        while (true) {
            String s = reader.readLine();
            if (s == null) {
                break;
            }
            // Each line is split at its first '=', with no trimming and none of the escapes,
            // comments or continuation lines that Properties handles; a=b=c stores key a with
            // value b=c, and lines without '=' are dropped.
            int equalsIndex = s.indexOf("=");
            if(equalsIndex != -1) {
	            String key = s.substring(0, equalsIndex);
	            String value = s.substring(equalsIndex + 1, s.length());
	            properties.put(key, value);
            }
        }
        reader.close();
    }
    
    
    private void readDesktopProperties(String jtraderUsername) throws Exception {
        File jtraderDir = new File(jtraderFolder);
        // Old desktops are dropped first, so migrating the same user again does not append
        // duplicates.
        desktops.remove(jtraderUsername);
        int desktopCount = 0;
        while (true) {
            // Desktop files are numbered from 0 and read until the first missing number; with
            // trader1_0 and trader1_2 only trader1_0 is read.
            File desktopFile = new File(jtraderDir, jtraderUsername + "_" + desktopCount + ".properties");
            if (!desktopFile.exists()) {
                break;
            }
            
            BufferedReader reader = new BufferedReader(new FileReader(desktopFile));
            
            // The list is created only when the first file exists, so a user with no desktop files
            // has no entry and migrateDesktopProperties finds null.
            List<Map> userDesktops = desktops.get(jtraderUsername);
            if(userDesktops == null) {
            	userDesktops = new ArrayList<Map>();
            	desktops.put(jtraderUsername, userDesktops);
            }
            
            Map<String, Map> desktopProperties = new HashMap<String, Map>();
            userDesktops.add(desktopProperties);
            
            List<String> properties = new ArrayList<String>();
            int windowCount = 0;
            
            while (true) {
                String s = reader.readLine();
                if (s == null) {
                    break;
                }
                
                // The count is the value after '='; a later windows.count line replaces an earlier
                // one, and a non-numeric value throws NumberFormatException, which ends this
                // user's migration.
                if(s.startsWith(WINDOW_COUNT)) {
                	String count = s.substring(s.indexOf("=") + 1, s.length());
                	windowCount = Integer.parseInt(count);
                }
                // Every line is kept so that window lines can be sorted into maps after the count
                // is known, wherever windows.count appears in the file.
                properties.add(s);
            }
            reader.close();
            
            
            // Creates maps for window0 up to window(count-1); windows.count=3 yields window0,
            // window1 and window2.
            for(int i = 0; i < windowCount; i++) {
            	String windowKey = WINDOW + i;
            	desktopProperties.put(windowKey, new HashMap());
            }
            
            for(String s : properties) {
            	// A line like "window2.CLASS=peltalor.ui.MainFrame" goes into the map window2
            	// under the key CLASS, and the value is everything after the first '='.
            	if(s.startsWith(WINDOW) && !s.contains(WINDOW_COUNT)) {
	            	int dotIndex = firstIndexOf('.', s);	            	
	            	String windowKey = s.substring(0, s.indexOf("."));
	            	Map windowMap = desktopProperties.get(windowKey);
	            	int equalsIndex = s.indexOf("=");
	            	String property = s.substring(dotIndex + 1, equalsIndex);
	            	String value = s.substring(equalsIndex + 1, s.length());
	            	windowMap.put(property, value);
            	}
            }
            desktopCount++;
        }
    }

    /**
     * desktopNode.count is overwritten on each call, so after the loop in migrateDesktopProperties
     * it equals the number of desktops, and active names the last desktop written.
     */
    private void writePromarkPrefs(Map<String,Map> jtraderDesktop, Preferences desktopNode, File promarkSettings, int count) throws Exception {
        
        desktopNode.put("count", String.valueOf(count + 1));
        Preferences desktop = desktopNode.node(String.valueOf(count));
        // The desktop's state node holds its name Desktop<n> and its visibility, and its windows
        // child holds the numbered windows.
        Preferences windowsStateNode = desktop.node("state"); // window
        windowsStateNode.put("visible", "true");
        windowsStateNode.put("iconfied", "false");

        String desktopName = "Desktop" + count; 
        windowsStateNode.put("name", desktopName);
        desktopNode.put("active", desktopName);
        windowsStateNode.put("visible", "true");
        
        Preferences windowsNode = windowsStateNode.node("windows"); // windows
        windowsNode.put("selected", "1");
        int windowCount = 0;
        
        //fixed window layouts
        writeWindow("Selector", windowsNode, "com.peltalor.generalgui.ui.selector.TradableSelectorPanel", 
        		SELECTOR_LAYOUT, windowCount++);
        	
        writeWindow("Order Book", windowsNode, "com.peltalor.tools.status.StatusFrame", 
        		ORDER_BOOK_LAYOUT, windowCount++);
        
        writeWindow("Position", windowsNode, "com.peltalor.tools.position.PositionFrame", 
        		POSITION_LAYOUT, windowCount++);
        
    	// Slots 0 to 2 are the fixed Selector, Order Book and Position windows, and slot 3 is
    	// always the live-quotes window, even when it gets no tabs; reflectors follow from slot 4,
    	// so two reflector windows make count 6.
    	writeHotQuotesWindows(jtraderDesktop, windowsNode, windowCount++);
    	
    	int numOfReflectorWindows = writeReflectorWindows(jtraderDesktop, windowsNode, windowCount);
    	if(numOfReflectorWindows > 0) {
    		windowCount = windowCount + numOfReflectorWindows;
    	}
        
        windowsNode.put("count", String.valueOf(windowCount));
        System.out.println("Writing Pro-Mark profile to: " + promarkSettings);
		FileOutputStream fos = new FileOutputStream(promarkSettings);
		// The whole user root is exported, not just this user's node, so the file also carries the
		// login node and the nodes of users migrated earlier in the session; flush then persists
		// the tree through the configured factory.
		Preferences.userRoot().exportSubtree(fos);
		Preferences.userRoot().flush();
		fos.close();
        
    }

	private String getWindowBounds(int[] layout) {
		GraphicsDevice[] graphicsDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		if(graphicsDevices != null && graphicsDevices.length > 0) {
	
			GraphicsConfiguration[] graphicsConfigurations = graphicsDevices[0].getConfigurations();
			
			if(graphicsConfigurations != null && graphicsConfigurations.length > 0) {
				Rectangle screenOne = graphicsConfigurations[0].getBounds();
				// Each layout value is a percentage of the first configuration of the first screen
				// device, in the order x, y, width, height. On a 1920x1080 screen
				// LIVE_QUOTES_LAYOUT {15,10,46,50} gives 288,108,883,540, with each product
				// truncated toward zero.
				double widthOfOnePercent = screenOne.getWidth() / 100;
				double heightOfOnePercent = screenOne.getHeight() / 100;
					
				int xPos = (int)(layout[0] * widthOfOnePercent);
				int yPos = (int)(layout[1] * heightOfOnePercent);
				int width = (int) (layout[2] * widthOfOnePercent);
				int height = (int) (layout[3] * heightOfOnePercent);
	    		
				return xPos + "," + yPos + "," + width + "," + height;		
			}
		}
		// Used only when no screen device or configuration is reported.
		return "0, 0, 1280, 1024";
	}

	private void writeWindow(String name, Preferences windowsStateNode, String className, int[] layout, int count) {
		// The slot number becomes the window's child node name under windows, and its bounds go
		// into its state node next to the default properties.
		Preferences windowInstance = windowsStateNode.node(Integer.toString(count));
        windowInstance.put("class", className);
        Preferences stateNode = windowInstance.node("state");
        writeDefaultWindowProperties(stateNode, name);
    	
    	String bounds = getWindowBounds(layout);
    	stateNode.put("bounds", bounds);
    	
	}
	
	private void writeDefaultWindowProperties(Preferences node, String name) {
		node.put("name", name);
    	node.put("visible", "true");
    	node.put("resizable", "true");
    	node.put("iconified", "false");
    	node.put("standalone", "false");		
	}
	
	public static final int[] TOOLBAR_LAYOUT = new int[]{0,  0, 100, 10};
	/**
	 * Layouts are read by getWindowBounds as {x, y, width, height} in percent; the row starting at
	 * y 10 spans 15+46+38 = 99 percent of the width, and the row starting at y 60 spans 61+19+19 =
	 * 99.
	 */
	public static final int[] SELECTOR_LAYOUT = new int[]{0, 10,  15, 50};
	public static final int[] LIVE_QUOTES_LAYOUT = new int[]{15, 10, 46, 50};
	public static final int[] POSITION_LAYOUT = new int[]{61, 10, 38, 50};
	public static final int[] ORDER_BOOK_LAYOUT = new int[]{0, 60, 61, 40};
	public static final int[] REFLECTOR_ONE_LAYOUT = new int[]{61, 60, 19, 40};
	public static final int[] REFLECTOR_TWO_LAYOUT = new int[]{80, 60, 19, 40};

	/**
	 * count is this window's slot; its tabs are built from every window of the matching class in
	 * the desktop map.
	 */
	private void writeHotQuotesWindows(Map<String, Map> windowProperties, Preferences windowsStateNode, int count) {
		Preferences windowInstance = windowsStateNode.node(Integer.toString(count));
        windowInstance.put("class", "com.peltalor.tools.hotquotes.HotQuotesFrame");

        Preferences stateNode = windowInstance.node("state");
        writeDefaultWindowProperties(stateNode, "Live Quotes");

        Preferences contentNode = stateNode.node("content");
        Preferences tabNode = contentNode.node("tabs");
        tabNode.put("visible", "true");

        String bounds = getWindowBounds(LIVE_QUOTES_LAYOUT);
        stateNode.put("bounds", bounds);
        
        Iterator<String> keys = windowProperties.keySet().iterator();
        
        int tabCount = 0;
        // Only windows of class peltalor.ui.MainFrame that hold hotQuotes.TradableItem keys
        // become tabs. Iteration follows HashMap order, so tab numbering need not follow window
        // numbering.
        while(keys.hasNext()) {
        	String key = keys.next();
        	Map<String, String> map = windowProperties.get(key);
        	// Windows without a CLASS key are skipped.
        	String windowClass = map.get("CLASS");
        	
        	if(windowClass != null && windowClass.equals("peltalor.ui.MainFrame")) {
        		Map<String, String> tradableItems = new HashMap<String, String>();
        		
        		Iterator<String> propertyKeys = map.keySet().iterator();
        		String hqTradableItemKey = "hotQuotes.TradableItem.";
        		
        		while(propertyKeys.hasNext()) {
        			String propertyKey = propertyKeys.next();
        			if(propertyKey.startsWith(hqTradableItemKey)) {
        				// The contract key is the text after the prefix, so
        				// hotQuotes.TradableItem.3 gives 3, and commas in the value become
        				// slashes, so a,b becomes a/b.
        				String tradableCount = propertyKey.substring(propertyKey.indexOf(hqTradableItemKey) + hqTradableItemKey.length());
        				String tradableValue = map.get(propertyKey);
        				//replace comma with slash
        				tradableValue = tradableValue.replace(",", "/");
        				tradableItems.put(tradableCount, tradableValue);
        			}
        		}
        		
        		if(tradableItems.size() > 0) {
	        		// count is rewritten after each new tab, so it ends equal to the number of
	        		// tabs made, and selected always points at tab 0; the tab's node is named
	        		// after the window's title property.
	        		String name = map.get("title");
	        		tabNode.put("name." + tabCount++, name);
	                tabNode.put("count", String.valueOf(tabCount));
	                tabNode.put("selected", "0");
	                
	                Preferences tabName = tabNode.node(name);
	                Preferences contracts = tabName.node("contracts");
	                
	                Iterator<String> it = tradableItems.keySet().iterator();
	                while(it.hasNext()) {
	                	String tradableCount = it.next();
	                	String tradableValue = tradableItems.get(tradableCount);
	        			contracts.put(tradableCount, tradableValue);
	                }
        		}
        	} 
        }

	}

	/**
	 * Reflector windows take consecutive slots starting at count. The first gets
	 * REFLECTOR_ONE_LAYOUT and every later one REFLECTOR_TWO_LAYOUT, so a third reflector gets the
	 * same bounds as the second. The return value tells the caller how many slots were used.
	 */
	private int writeReflectorWindows(Map<String, Map> windowProperties, Preferences windowsStateNode, int count) {
		int reflectorCount = 0;

        Iterator<String> keys = windowProperties.keySet().iterator();
        while(keys.hasNext()) {
        	String key = keys.next();
        	Map<String, String> map = windowProperties.get(key);
        	String windowClass = map.get("CLASS");
        	
        	if(windowClass != null && windowClass.equals("peltalor.ui.reflector.Reflector")) {
        	
                Preferences windowInstance = windowsStateNode.node(Integer.toString(count));
        		windowInstance.put("class", "com.peltalor.tools.reflector.RflrWindow");
        		
        		Preferences stateNode = windowInstance.node("state");
        		writeDefaultWindowProperties(stateNode, "Reflector");
        		

        		Preferences contentNode = stateNode.node("content");
        		contentNode.putBoolean("compact", false);
        		
        		Preferences orderHandlerNode = contentNode.node("orderHandler");
        		if(reflectorCount == 0) {
        			String bounds = getWindowBounds(REFLECTOR_ONE_LAYOUT);
        			stateNode.put("bounds", bounds);
        		} else {
        			String bounds = getWindowBounds(REFLECTOR_TWO_LAYOUT);
        			stateNode.put("bounds", bounds);
        		}
        		
        		// A window without a contract key still gets a window node, just without
        		// selectedTradable.
        		String contractString = map.get("contract");
        		if(contractString != null) {
	        		//replace comma with slash
	        		contractString = contractString.replace(",", "/");
	                orderHandlerNode.put("selectedTradable", contractString);
        		}		                
        		reflectorCount++;
                count ++;
        	} 
        }
		return reflectorCount;
	}

	/**
	 * Returns the position of the first c in s, or -1 when there is none; it is used to split a
	 * window line at its first dot, so window2.CLASS gives 7.
	 */
	private int firstIndexOf(char c, String s) {
		int count = 0;
		for(char character : s.toCharArray()) {
			if(character == c) {
				return count;
			}
			count++;
		}
		return -1;
	}

	private Component getJTraderInstallDirPanel() {
    
        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), 
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        JPanel titlePanel = new JPanel(new BorderLayout());
        JLabel titleLabel = new JLabel("Source Directory for J-Trader Profile(s)");
        titleLabel.setOpaque(true);
        titleLabel.setBackground(Color.blue.darker().darker());
        titleLabel.setForeground(Color.white);
        
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titlePanel.add(titleLabel, BorderLayout.NORTH);
        
        JPanel directoryPanel = new JPanel(new SandwichLayout(new int[] { 70, 30 }, SandwichLayout.HORIZONTAL, 5));
        jtraderDirectoryField = new JLabel(jtraderFolder);
        jtraderDirectoryField.setBorder(BorderFactory.createEtchedBorder());
        jtraderDirectoryField.setFont(jtraderDirectoryField.getFont().deriveFont(Font.PLAIN));
        jtraderDirectoryField.setToolTipText(jtraderFolder);
        directoryPanel.add(jtraderDirectoryField);
        
        JButton changeDirectory = new JButton("Change");
        changeDirectory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeJTraderDirectory();
            }
        });
        directoryPanel.add(changeDirectory);
        
        panel.add(titlePanel);
        panel.add(directoryPanel);
        return panel;
    }
    
    private Component getPromarkInstallDirPanel() {
        
        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), 
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        JPanel titlePanel = new JPanel(new BorderLayout());
        JLabel titleLabel = new JLabel("Destination Directory for Pro-Mark Profile(s)");
        titleLabel.setOpaque(true);
        titleLabel.setBackground(Color.red.darker().darker());
        titleLabel.setForeground(Color.white);
        
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titlePanel.add(titleLabel, BorderLayout.NORTH);
        
        JPanel directoryPanel = new JPanel(new SandwichLayout(new int[] { 70, 30 }, SandwichLayout.HORIZONTAL, 5));
        promarkDirectoryField = new JLabel(promarkFolder);
        promarkDirectoryField.setBorder(BorderFactory.createEtchedBorder());
        // The font is copied from jtraderDirectoryField, so this panel has to be built after
        // getJTraderInstallDirPanel, as setupFrame does by building the left pane first.
        promarkDirectoryField.setFont(jtraderDirectoryField.getFont().deriveFont(Font.PLAIN));
        promarkDirectoryField.setToolTipText(promarkFolder);
        directoryPanel.add(promarkDirectoryField);
        
        JButton changeDirectory = new JButton("Change");
        changeDirectory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changePromarkDirectory();
            }
        });
        directoryPanel.add(changeDirectory);
        
        panel.add(titlePanel);
        panel.add(directoryPanel);
        
        return panel;
    }

    private void changeJTraderDirectory() {
        JFileChooser chooser = new JFileChooser();
        // The chooser opens at the current folder; cancelling leaves the folder, the label and the
        // list unchanged.
        chooser.setSelectedFile(new File(jtraderFolder));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int result = chooser.showDialog(this, "Select");
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            
            jtraderFolder = file.getAbsolutePath();
            jtraderDirectoryField.setText(file.getAbsolutePath());
            jtraderDirectoryField.setToolTipText(file.getAbsolutePath());
            
            // The list is rescanned, and clearing the selection disables Migrate through the
            // list's selection listener before the model is refreshed.
            findJTraderUsers();
            jtraderUsersList.clearSelection();
            jtraderUsersListModel.refresh();
        }
    }

    private void changePromarkDirectory() {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File(promarkFolder));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int result = chooser.showDialog(this, "Select");
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            
            promarkFolder = file.getAbsolutePath();
            promarkDirectoryField.setText(file.getAbsolutePath());
            promarkDirectoryField.setToolTipText(file.getAbsolutePath());
            
            // Exported names refer to the old folder, so they are dropped together with the
            // selection.
            promarkUsersList.clearSelection();
            promarkUsers.clear();
            promarkUsersListModel.refresh();
        }
    }

    
  
    /**
     * A user is any .properties file that is not a shared installation file and whose name
     * contains none of _0, _1, _2, _3, _PARKED or _MEL; the user name is the text before the first
     * dot, so trader1.properties lists trader1, while trader1_0.properties is a desktop file and
     * is skipped.
     */
    private void findJTraderUsers() {
        jtraderUsers.clear();
        File jtraderDir = new File(jtraderFolder);
        if (jtraderDir.exists()) {
            final File[] propertiesFiles = jtraderDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".properties");
                }
            });
            for (File f : propertiesFiles) {
                String name = f.getName();
                if(!JTRADER_PROPERTIES_FILES.contains(name)) {
	                if (name.indexOf("_0") == -1 && name.indexOf("_1") == -1 && name.indexOf("_2") == -1
	                		&& name.indexOf("_3") == -1 && name.indexOf("_PARKED") == -1 && name.indexOf("_MEL") == -1) {
	                	String userName = f.getName().substring(0, f.getName().indexOf("."));
	
	                	jtraderUsers.add(userName);
	                }
                }
            }
        }
    }
    
    /**
     * Reads the outer jtraderUsers list directly and fills it when constructed, so jtraderFolder
     * has to be set before the model is created.
     */
    private class JTraderUsersListModel extends AbstractListModel {
        public JTraderUsersListModel() {
            findJTraderUsers();
        }
        public Object getElementAt(int index) {
            return jtraderUsers.get(index);
        }
        public int getSize() {
            return jtraderUsers.size();
        }
        public void refresh() {
            // Reports the whole range as changed instead of exact inserts or removals, which makes
            // the JList re-read every row.
            fireContentsChanged(this, 0, getSize());
        }
    }
    
    /**
     * Starts empty; rows appear only as migrateDesktopProperties adds names.
     */
    private class PromarkUsersListModel extends AbstractListModel {
        public PromarkUsersListModel() {
        }
        public Object getElementAt(int index) {
            return promarkUsers.get(index);
        }
        public int getSize() {
            return promarkUsers.size();
        }
        public void refresh() {
            fireContentsChanged(this, 0, getSize());
        }
    }
}
