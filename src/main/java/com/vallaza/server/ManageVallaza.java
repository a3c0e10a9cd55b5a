/*
 * Starts or stops an embedded Tomcat server driven by a properties file, with a file on disk
 * acting as the stop signal between two separate invocations. main reads the action argument and
 * config path, then loadProperties fills the shared static env, copies every file value into
 * system properties and adds fallbacks for blank keys. On start, startApplication removes any
 * stale stop file, builds an instance from env, runs startTomcat (contexts, optional visualization
 * app, optional HTTPS connector with a keystore host check) and then sleeps in a loop until the
 * stop file appears. On stop, stopApplication only creates that file, and the running process sees
 * it on its next poll and stops Tomcat.
 */
package com.vallaza.server;

import com.vallaza.server.util.StringEncryptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManageVallaza 
{
	
	/**
	 * Joined in this order with commas into the connector's "ciphers" attribute when HTTPS is on,
	 * so these three entries become
	 * "TLS_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA".
	 */
	public static final String[] ALLOWED_CIPHERS = {
	"TLS_RSA_WITH_AES_128_CBC_SHA",
	"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
	"TLS_DHE_DSS_WITH_AES_128_CBC_SHA"
	  };
	
	
	/**
	 * Canonical working directory, resolved once at class load; the stop-file path and app base
	 * below are built from it, so both depend on the directory the JVM was launched in.
	 */
	private static String absolutePath = null;
	static
	{
		try{
			absolutePath = new File ( "." ).getCanonicalPath ();
		}catch(IOException e){
			// ignored; absolutePath stays null
		}
	}
	
	/**
	 * Start and stop invocations agree on this file only if both are launched from the same
	 * working directory.
	 */
	private static final String stopFilePath = absolutePath+File.separator+ "conf"+File.separator+"stopFile";
	private static final String appBase = absolutePath+File.separator+"webapp";
	/**
	 * Shared by the static start path: filled by loadProperties, then read by startApplication to
	 * configure the instance.
	 */
	private static Properties env = new Properties();
	private String path = null;
	private Tomcat tomcat = null;
	private int port     = 8080;
	private String hostName = "localhost";
	private String applicationName = "vallaza";
	private int sessionTimeout = 10;
	private boolean isSecure = false, enableAPR = false;
	/**
	 * Set by startTomcat when the visualization directory exists under the app base; nothing
	 * resets it to false.
	 */
	private static boolean testInstallation=false;
    /**
     * Set by startApplication to the configured encoding or the UTF-8 default, then applied to the
     * connector for both HTTP and HTTPS.
     */
    private static String URICharacterEncoding;
    
    private static String defaultURICharacterEncoding = "UTF-8";
	
    /**
     * Filled by startApplication only when SSL is enabled and passed to the connector as
     * attributes in startTomcat.
     */
    private String keystoreFile, keystorePass, keystoreType, sslProtocol, clientAuth, sslCertificateFile;
    /**
     * When true, startTomcat refuses to start unless a keystore certificate's CN contains this
     * machine's host name.
     */
    private boolean validateKeystore = false;
    
	private final static Log logger = LogFactory.getLog(ManageVallaza.class);

	/**
	 * Only the value "N" (any case) turns loading off; "false" or any other value leaves it on.
	 */
	private static final String DATA_VISUALIZATION_LOAD_CONFIG = "informia.loadDataVisualization";

	//load the data visualization warfile, if the property is not specified.
	private static boolean loadDataVisualization = true;

	public boolean isSecure() {
		return isSecure;
	}

	public void setSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	public String getKeystorePass() {
		return keystorePass;
	}

	public void setKeystorePass(String keystorePass) {
		this.keystorePass = keystorePass;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	public String getClientAuth() {
		return clientAuth;
	}

	public void setClientAuth(String clientAuth) {
		this.clientAuth = clientAuth;
	}

	public String getSslCertificateFile() {
		return sslCertificateFile;
	}

	public void setSslCertificateFile(String sslCertificateFile) {
		this.sslCertificateFile = sslCertificateFile;
	}

	/**
	 * Sets the path from where the application is invoked.
	 * @param path -- Application Path.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns the path from where the application is invoked.
	 * @return
	 */
	public String getPath() {
		return path;
	}
	
	public static String getURICharacterEncoding() {
		return URICharacterEncoding;
	}

	public static void setURICharacterEncoding(String uRICharacterEncoding) {
		URICharacterEncoding = uRICharacterEncoding;
	}
	/**
	 * Starts the tomcat server
	 */
	public void startTomcat() throws Exception 
	{
		System.out.println("Starting Tomcat Server with new Tomcat Class instead of Embedded");
		// Port, host name, base directory and app base are set before the context factory runs, so
		// the contexts it adds are attached to this configured host.
		tomcat = new Tomcat();
		tomcat.setPort(getPort());
		tomcat.setHostname(getHostName());
		tomcat.setBaseDir(absolutePath);
		tomcat.getHost().setAppBase(appBase);
		tomcat.enableNaming();
		if(enableAPR)
		{
			tomcat.getServer().addLifecycleListener(new AprLifecycleListener());
		}
		ContextDefinitionFactory ctxFactory = new ContextDefinitionFactory(this.tomcat, appBase);
		ctxFactory.getILMContext();
		try{
			System.out.println(" Path : " + appBase+File.separator+"/visualization");
			File testVisualization=new File(appBase+File.separator+"/visualization");
			System.out.println("found file : "+testVisualization.exists());
			// Presence of this directory is the only test for an installed visualization app; the
			// static flag set here is what lets the branch below load it.
			if(testVisualization.exists())
			{
				System.out.println("Setting installation to true ");
				testInstallation=true;
			}

		}catch(Exception e){
			// ignore
		}
		// Both the config switch and the installed flag must hold; when enabled but not installed,
		// only an error is logged and startup carries on without it.
		if(loadDataVisualization){
			if(testInstallation){
				System.out.println("Loading Data Visualization");
				ctxFactory.getVisualizationContext();
				// Other code can read this system property to learn the visualization context was
				// loaded.
				System.setProperty("informia.data_visualization_installed", "Y");
			}else{
				logger.error("Unable to find Data Visualization Installation");
			}
		}
		// An unresolvable configured host name throws here, aborting startup before the connector
		// is configured.
		InetAddress address = InetAddress.getByName(getHostName());	
				
		setVisualizationProperties(address, getPort());

		// The HTTPS branch reconfigures this same connector, so there is one listener, on the
		// configured port, serving either HTTP or HTTPS.
		Connector connector = tomcat.getConnector();
		if(isSecure())
		{
			connector.setSecure(isSecure());
			connector.setScheme("https");
			connector.setPort(getPort());
			connector.setAttribute("sslProtocol",getSslProtocol());
			connector.setAttribute("keystorePass", getKeystorePass());
			connector.setAttribute("keystoreFile",  getKeystoreFile());
			connector.setAttribute("keystoreType", getKeystoreType());
			connector.setAttribute("clientAuth", getClientAuth());
			connector.setAttribute("SSLCertificateFile", getSslCertificateFile());
			connector.setAttribute("SSLEnabled", true);
			// The cipher list is built first but only applied after the optional keystore check,
			// so a failed check throws before it is set.
			StringBuffer allowedCiphers = new StringBuffer();
			for(String cipher: ALLOWED_CIPHERS){
				if(allowedCiphers.length() != 0){
					allowedCiphers.append(",");
				}
				allowedCiphers.append(cipher);
			}
			if(validateKeystore){
				// Keystore is loaded with the configured type and password; the stream is closed
				// in finally even when the password or format is rejected.
				KeyStore keystore = KeyStore.getInstance( getKeystoreType() );
				FileInputStream keystoreInput = new FileInputStream(getKeystoreFile());
				try{
					keystore.load(keystoreInput, getKeystorePass().toCharArray());
				}finally{
					keystoreInput.close();
				}
				Enumeration<String> aliases = keystore.aliases();
				boolean hostFound = false;
				// Certificates are compared against the name reported by the OS hostname command,
				// not against the configured host name.
				String hostname = getHostname();
				while (aliases.hasMoreElements()){
					String alias = aliases.nextElement();
					Certificate cert = keystore.getCertificate(alias);
					if(cert instanceof X509Certificate){
						X509Certificate x509Cert = (X509Certificate) cert;
						String strSubjectDN = x509Cert.getSubjectDN().getName();
						// subject DN is a comma-separated list such as CN=<host>, C=<country>, O=<organization>
						String[] elements = strSubjectDN.split(",");
						String certHostname = null;
						// The first element that starts with "CN" and contains "=" supplies the
						// certificate host; e.g. "CN=srv01.corp.local,O=Org" yields
						// "srv01.corp.local". Certificates without such an element are skipped.
						for (String element : elements){
							if(element.startsWith("CN") && element.contains("=")){
								certHostname = element.split("=")[1];
								break;
							}
						}            		

						if(certHostname != null){
							// Case-insensitive substring match: CN "SRV01.corp.local" matches OS
							// host "srv01". The first matching alias ends the search.
							if(certHostname.toUpperCase().contains(hostname.toUpperCase())){
								hostFound = true;
								break;
							}
						}
					}
				}
				// Reached when no X.509 certificate matched, including an empty keystore; the
				// exception stops startup before tomcat.start().
				if(!hostFound){
					System.out.println("Certificate not issued to this host");
					throw new Exception("Certificate not issued to this host");
				}
			}
			connector.setAttribute("ciphers", allowedCiphers.toString());
		} 
		connector.setURIEncoding(getURICharacterEncoding());
		tomcat.start();
	}

	/**
	 * Stops the tomcat server	
	 */
	public void stopTomcat() throws Exception
	{
		if(logger.isInfoEnabled())
		{
			logger.info("Shutting down server");
		}
		// Requires startTomcat to have run on this instance, since tomcat is only created there.
		tomcat.stop();
	}
	
	/**
	 * Each property is set only when absent, so values from -D options or copied from the config
	 * file by loadProperties take precedence over these built-in defaults.
	 */
	private void setVisualizationProperties(InetAddress address, int port){
		if(System.getProperty("informia.data_visualization_host") == null){
			System.setProperty("informia.data_visualization_host", address.getHostName());
		}
		if(System.getProperty("informia.data_visualization_port") == null){
			System.setProperty("informia.data_visualization_port", "" + port);
		}
		if(System.getProperty("reporthome") == null){
			// Default report home sits under the visualization directory in the app base.
			System.setProperty("reporthome",  appBase+File.separator+"visualization"+File.separator+"reporthome");
		}

		if(System.getProperty("jrs.httpExternalAuthorized") == null){
			System.setProperty("jrs.httpExternalAuthorized", "com.informatica.ilm.jreport.security.VisualizationHttpExternalAuthorized");
		}
		
		if(System.getProperty("com.jinfonet.AuthorizationProvider") == null){
			System.setProperty("com.jinfonet.AuthorizationProvider", "com.informatica.ilm.jreport.security.VisualizationAuthorizationProvider");
		}
		if(System.getProperty("com.jinfonet.AuthenticationProvider") == null){
			System.setProperty("com.jinfonet.AuthenticationProvider", "com.informatica.ilm.jreport.security.VisualizationAuthenticationProvider");
		}
	}

	/**
	 * Returns the port at which tomcat is running
	 * @return
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the port at which the tomcat is to be started
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns the hostname at which the tomcat is running
	 * @return
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Sets the hostname at which the tomcat is to be started
	 * @param hostName
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}
	
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * Logs the failure and rethrows so main can print it and exit with status -1.
	 */
	public void run() throws Exception
	{
		try {
			startTomcat();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(logger.isFatalEnabled())
			{
				logger.fatal("Error running server: exiting ", e);
			}
			throw e;
		}
	}


	//remove a leftover stop file, if any.
	private static void deleteStopFile() throws Exception {
		File stopFile = new File(stopFilePath);
		if(stopFile.exists()){
			// The delete result is not checked.
			stopFile.delete();
		}
	}
	//create a new empty file.
	private static void createStopFile() throws Exception {
		File stopFile = new File(stopFilePath);
		if(!stopFile.exists()){
			stopFile.createNewFile();	
		}
	}
	//true once a stop has been requested.
	private static boolean checkExistsStopFile() throws Exception {
		File stopFile = new File(stopFilePath);
		return stopFile.exists();
	}


	/**
	 * Integer.parseInt on port, session timeout and sleep time relies on loadProperties supplying
	 * fallbacks; a non-numeric configured value throws NumberFormatException and main exits.
	 */
	private static void startApplication() throws Exception {
		deleteStopFile(); //delete if the stop file already exists.
		// Both streams are replaced before any further output, so later messages, including
		// exception traces, go through the same StdOut instance.
		StdOut  ps = new StdOut();
		System.setErr(ps);
		System.setOut(ps);
		ManageVallaza tomcat = new ManageVallaza();

		String port = env.getProperty("informia.applicationPort");
		tomcat.setPort(Integer.parseInt(port));

		String hostName=env.getProperty("informia.applicationHostname");
		tomcat.setHostName(hostName);

		String applicationName = env.getProperty("informia.applicationName");
		tomcat.setApplicationName(applicationName);

		String sessionTimeout = env.getProperty("informia.applicationSessionTimeout");
		tomcat.setSessionTimeout(Integer.parseInt(sessionTimeout));

		String aprEnabled = env.getProperty("informia.aprEnabled");
		// "Y" or "true" in any case enables the option; any other value, including absence, leaves
		// it off. The SSL, encryption, keystore-validation and client-auth flags below use the
		// same rule.
		if("Y".equalsIgnoreCase(aprEnabled) || "true".equalsIgnoreCase(aprEnabled))
			tomcat.enableAPR = true;

		tomcat.setPath(absolutePath);
		
		String urlCharacterEncoding = env.getProperty("informia.httpCharacterEncoding");
		// An empty configured encoding falls back to UTF-8 just like a missing one.
		if(urlCharacterEncoding != null && !urlCharacterEncoding.isEmpty()){
			setURICharacterEncoding(urlCharacterEncoding);
		}else{
			setURICharacterEncoding(defaultURICharacterEncoding);	
		}

		String secure = env.getProperty("informia.sslEnabled");
		if("Y".equalsIgnoreCase(secure) || "true".equalsIgnoreCase(secure)){
			tomcat.setSecure(true);
			boolean keystorePassEncrypted = false;
			String isKeyStorePassEncrypted=env.getProperty("informia.isKeyStorePassEncrypted");
			if("Y".equalsIgnoreCase(isKeyStorePassEncrypted) || "true".equalsIgnoreCase(isKeyStorePassEncrypted)){
				keystorePassEncrypted = true;
			}
			tomcat.setKeystoreFile(env.getProperty("informia.sslKeystoreFile"));
			tomcat.setSslCertificateFile(env.getProperty("informia.sslCertificateFile"));
			String keyStorePass = "";
			// When the encrypted flag is set, the configured value is passed through
			// StringEncryptor.decrypt before use; otherwise it is used as written.
			if(keystorePassEncrypted){
				keyStorePass = StringEncryptor.decrypt(env.getProperty("informia.sslKeystorePass"));
			}else{
				keyStorePass = env.getProperty("informia.sslKeystorePass");
			}
			tomcat.setKeystorePass(keyStorePass);
			tomcat.setKeystoreType(env.getProperty("informia.sslKeystoreType"));
			// Repeats the TLS fallback from loadProperties for a protocol value that is empty
			// here.
			if(env.getProperty("informia.sslProtocol") != null && !env.getProperty("informia.sslProtocol").isEmpty()){
				tomcat.setSslProtocol(env.getProperty("informia.sslProtocol"));
			}else{
				tomcat.setSslProtocol("TLS");
			}

			String value = env.getProperty("informia.validateKeystore");
			if("true".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value)){
				tomcat.validateKeystore = true;
			}else{
				tomcat.validateKeystore = false;
			}

			String propClientAuth = env.getProperty("informia.sslClientAuth");
			if("true".equalsIgnoreCase(propClientAuth) || "Y".equalsIgnoreCase(propClientAuth)){
				// The connector receives only the strings "true" or "false", whatever spelling the
				// config used.
				tomcat.setClientAuth("true");
			}else{
				tomcat.setClientAuth("false");
			}
		}else{
			tomcat.setSecure(false);
		}

		System.out.println("Calling tomcat Run");
		tomcat.run();
		String applicationSleepTime = env.getProperty("informia.applicationSleepTime");
		// Seconds become milliseconds below, e.g. the default "1" gives a 1000 ms poll interval; a
		// value of 0 makes the loop poll without pausing.
		long sleepTimeInSeconds = Integer.parseInt(applicationSleepTime);
		if(logger.isDebugEnabled()){
			logger.debug("Setting sleep timout " + sleepTimeInSeconds);
		}
		long sleepTime = 1000*sleepTimeInSeconds;
		// do-while sleeps once before the first check, so a stop request is noticed within roughly
		// one interval of the file appearing.
		do{
			Thread.sleep(sleepTime);
		}while(!ManageVallaza.checkExistsStopFile());
		tomcat.stopTomcat();
	}

	/**
	 * A missing file is not an error: env keeps what it had and the fallbacks below fill the
	 * blanks. Read or parse failures are logged and rethrown, and the stream is closed either way.
	 */
	private static void loadProperties(String propertiesFileLocation) throws Exception {
		File propertiesFile = new File(propertiesFileLocation);
		FileInputStream fileInputStream = null;
		if(propertiesFile.exists()){
			try{
				fileInputStream = new FileInputStream(propertiesFile);
				env.load(fileInputStream);
			}catch(Exception e){
				if(logger.isFatalEnabled()){
					logger.fatal("Unable to load config file: "+propertiesFile, e);
				}
				throw e;
			}finally{
				if(fileInputStream != null){
					fileInputStream.close();
				}
			}
		}
		if(logger.isDebugEnabled()){
			logger.debug("Loaded properties file: " + propertiesFile);
		}

		String configTemp = env.getProperty(DATA_VISUALIZATION_LOAD_CONFIG);
		if(configTemp!=null && configTemp.length()>0 && "N".equalsIgnoreCase(configTemp)){
			loadDataVisualization = false;
		}
		
		String propertyName = null;
		String propertyValue = null;
		// File values are copied into system properties before fallbacks are added, so the
		// fallbacks below exist only in env and never become system properties.
		for(@SuppressWarnings("rawtypes") Enumeration enumeration=env.propertyNames();enumeration.hasMoreElements();){
			propertyName = (String)enumeration.nextElement();
			propertyValue = env.getProperty(propertyName);
			if(logger.isDebugEnabled()){
				logger.debug("Fetched property: " + propertyName + " = " + propertyValue);
			}
			System.setProperty(propertyName,propertyValue);
		}
		
		propertyName = "informia.applicationHostname";
		propertyValue = env.getProperty(propertyName);
					
		// Whitespace-only values count as missing; the host falls back to the local machine's host
		// name.
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName, InetAddress.getLocalHost().getHostName());
		}
		
			
		propertyName = "informia.applicationPort";
		propertyValue = env.getProperty(propertyName);
			
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName, ""+8080);
		}
			
		propertyName = "informia.applicationName";
		propertyValue = env.getProperty(propertyName);
			
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName, "vallaza");
		}
			
		propertyName = "informia.applicationSessionTimeout";
		propertyValue = env.getProperty(propertyName);
			
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName, ""+10);
		}
			
		propertyName = "informia.applicationSleepTime";
		propertyValue = env.getProperty(propertyName);
			
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName, "1");
		}

		propertyName = "informia.sslEnabled";
		propertyValue = env.getProperty(propertyName);
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName,"N");
		}

		propertyName = "informia.sslKeystoreFile";
		propertyValue = env.getProperty(propertyName);
		if(propertyValue == null || "".equals(propertyValue.trim())){
			// The fallback keystore name is relative, so it resolves against the working
			// directory.
			env.setProperty(propertyName,".keystore");
		}

		propertyName = "informia.isKeyStorePassEncrypted";
		propertyValue = env.getProperty(propertyName);
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName, "false");
		}

		propertyName = "informia.sslKeystorePass";
		propertyValue = env.getProperty(propertyName);
		// Fallback password used when none is configured; it is treated as plain text unless the
		// encrypted flag is also set.
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName,"changeit");
		}

		propertyName = "informia.sslKeystoreType";
		propertyValue = env.getProperty(propertyName);
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName,"JKS");
		}

		propertyName = "informia.sslProtocol";
		propertyValue = env.getProperty(propertyName);
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName,"TLS");
		}

		propertyName = "informia.sslClientAuth";
		propertyValue = env.getProperty(propertyName);
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName,"false");
		}

		propertyName = "informia.aprEnabled";
		propertyValue = env.getProperty(propertyName);
		if(propertyValue == null || "".equals(propertyValue.trim())){
			env.setProperty(propertyName,"false");
		}
		// Logs only the last key checked and the value read before any fallback, so it shows null
		// or blank when the fallback was applied.
		if(logger.isDebugEnabled()){
			logger.debug("Setting property: " + propertyName + " = " + propertyValue);
		}
	}

	/**
	 * Returns as soon as the file exists; it neither waits for the server to stop nor removes the
	 * file, which the next start deletes.
	 */
	private static void stopApplication() throws Exception {
		//the running server polls for the stop file and shuts itself down once it appears.
		createStopFile();
	}

	/**
	 * Runs the OS hostname command, waits for it, and returns the first line of its output; a
	 * nonzero exit collects stderr into the thrown exception's message.
	 */
	public static String getHostname() throws Exception {
		Process p = Runtime.getRuntime().exec("hostname");
		// Output is read only after the process exits, which works here because the command prints
		// a single short line.
		p.waitFor();
		String hostname = "";
		if(p.exitValue() == 0){
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			hostname = reader.readLine();
			reader.close();
		}else{
			StringBuffer messageFromOS = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String line = null;
			while((line = reader.readLine()) != null){
				messageFromOS.append(line + "\n");
			}
			reader.close();
			logger.debug("Message from OS: " + messageFromOS);
			throw new Exception("Getting hostname returned with error code: "+ p.exitValue() + "\n" + messageFromOS);
		}
		return hostname;
	}

	public static void main(String[] args) 
	{
		System.out.println("Inside the Main method");
		// Starts by default; any first argument other than "stop" (any case) also starts the
		// server.
		String action = "start";
		if(args != null && args.length>0){
			action = args[0];
		}

		// The config path can be overridden with a system property; the default name is resolved
		// against the working directory.
		String configFile = System.getProperty("informia.configFile");
		if(configFile == null){
			configFile = "conf.properties";
		}
		try {
			loadProperties(configFile);
			System.out.println("Calling start/stop");
			if("stop".equalsIgnoreCase(action)){
				stopApplication();//stops the server
			}else{
				startApplication();//starts the server	
			}
			System.out.println("Start stop completed");
		}catch(Exception e){
			// Any failure during load, start or stop prints the trace, logs it as fatal and exits
			// the JVM with status -1.
			e.printStackTrace();
			if(logger.isFatalEnabled()){
				logger.fatal("Exception at Server startup: main ",e);
			}
			System.exit(-1);
		}
	}	
}
