/*
 * Tests run the server in a separate JVM whose working folder is a fresh temporary folder holding
 * conf.properties, a conf directory and a webapp tree. Each passing start is polled over HTTP or
 * HTTPS until it answers, then ended by a second JVM run with "stop", and both processes must exit
 * with status 0. Failing starts are instead awaited until the process exits with 255, and their
 * server.log is searched for the cause. makeRunFolder picks the port and writes the plain
 * settings, so the https helper must run after it to overwrite conf.properties.
 */
package com.vallaza.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallaza.server.util.StringEncryptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ManageVallaza.main in its own JVM from a temporary run folder, as a user runs it: main ends
 * with System.exit on failure and keeps static state.
 */
public class ManageVallazaTest 
{
	private static final String PAGE = "<html><body>ILM page</body></html>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File runFolder;
	private int port;

	@Before
	public void makeRunFolder() throws Exception {
		runFolder = folder.getRoot();
		// Binding port 0 lets the system choose a free port; the socket is closed again so the
		// server can bind that port.
		try(ServerSocket socket = new ServerSocket(0)){
			port = socket.getLocalPort();
		}
		// The folder is new, so mkdir returns true; the leftover-stop-file test relies on conf
		// existing to create conf/stopFile.
		assertTrue(new File(runFolder, "conf").mkdir());
		write("webapp/ilm/index.html", PAGE);
		// An empty extra gives plain HTTP settings; the HTTPS tests rewrite the file.
		settings("");
	}

	@Test
	public void startServesIlmAndStopEndsProcess() throws Exception {
		Process server = launch();
		assertEquals(PAGE, get("http://localhost:" + port + "/ilm/"));
		stop(server);
		// The missing visualization is the only SEVERE line: without Jasper each webapp adds one.
		String[] severe = output().split("SEVERE: ");
		// Splitting on the marker gives two pieces only when it occurs exactly once, and severe[1]
		// is the text right after it.
		assertEquals(2, severe.length);
		assertTrue(severe[1].startsWith("Unable to find Data Visualization Installation"));
	}

	@Test
	public void leftoverStopFileDoesNotEndNextStart() throws Exception {
		// The stop file exists before start, yet the server must still be running three seconds
		// later.
		assertTrue(new File(runFolder, "conf/stopFile").createNewFile());
		Process server = launch();
		get("http://localhost:" + port + "/ilm/");
		// The server looks for the stop file once a second.
		assertFalse(server.waitFor(3, TimeUnit.SECONDS));
		stop(server);
	}

	@Test
	public void nonNumericPortExitsWith255() throws Exception {
		// This replaces the whole settings file, leaving only a port that is not a number.
		write("conf.properties", "informia.applicationPort=web\n");
		Process server = launch();
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(255, server.exitValue());
		assertTrue(output().contains("NumberFormatException"));
	}

	@Test
	public void visualizationIsServedWhenInstalled() throws Exception {
		write("webapp/visualization/index.html", "visualization page");
		Process server = launch();
		assertEquals("visualization page", get("http://localhost:" + port + "/visualization/"));
		stop(server);
		// The message's absence shows the visualization folder was found.
		assertFalse(output().contains("Unable to find Data Visualization Installation"));
	}

	@Test
	public void httpsStartWithEncryptedPasswordAndValidatedKeystore() throws Exception {
		// The certificate's CN is the name ManageVallaza reports for this host, so validation
		// passes; the URL still uses localhost, which trustSelfSigned accepts.
		https(ManageVallaza.getHostname());
		Process server = launch();
		assertEquals(PAGE, get("https://localhost:" + port + "/ilm/"));
		stop(server);
	}

	@Test
	public void keystoreIssuedToAnotherHostIsRefused() throws Exception {
		// A CN other than this host must make validateKeystore stop the start.
		https("wrong.example");
		Process server = launch();
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(255, server.exitValue());
		assertTrue(output().contains("Certificate not issued to this host"));
	}

	/**
	 * Makes a JCEKS keystore issued to the given CN and sets HTTPS up with its type and encrypted
	 * password. Neither JKS nor the JDK's default type reads JCEKS, so the type must be passed on.
	 */
	private void https(String commonName) throws Exception {
		// keytool runs in the run folder, so the relative test.jceks lands where the server
		// resolves it, and its output goes to a file.
		Process keytool = new ProcessBuilder(javaTool("keytool"), "-genkeypair", "-alias", "tomcat",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + commonName,
				"-storetype", "JCEKS", "-keystore", "test.jceks", "-storepass", "s3cret", "-keypass", "s3cret")
				.directory(runFolder).redirectErrorStream(true)
				.redirectOutput(new File(runFolder, "keytool.log")).start();
		// A nonzero status means no keystore was made.
		assertEquals(0, keytool.waitFor());
		// The password is stored as StringEncryptor output, with isKeyStorePassEncrypted=Y telling
		// the server to decrypt it.
		settings("informia.sslEnabled=Y\n"
				+ "informia.sslKeystoreFile=test.jceks\n"
				+ "informia.sslKeystoreType=JCEKS\n"
				+ "informia.isKeyStorePassEncrypted=Y\n"
				+ "informia.sslKeystorePass=" + StringEncryptor.encrypt("s3cret") + "\n"
				+ "informia.validateKeystore=Y\n");
	}

	private void settings(String extra) throws Exception {
		// The extra settings are appended after the three base lines.
		write("conf.properties", "informia.applicationHostname=localhost\n"
				+ "informia.applicationPort=" + port + "\n"
				+ "informia.applicationSleepTime=1\n" + extra);
	}

	private void write(String name, String text) throws Exception {
		File file = new File(runFolder, name);
		// This creates folders such as webapp/ilm; its result is ignored because they may already
		// exist.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String output() throws Exception {
		return new String(Files.readAllBytes(new File(runFolder, "server.log").toPath()), StandardCharsets.UTF_8);
	}

	private static String javaTool(String name) {
		// The child processes use the same Java installation as the test run.
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + name;
	}

	/** Starts "ManageVallaza" with the given arguments in the run folder, on the test class path. */
	private Process launch(String... args) throws Exception {
		// Four fixed slots hold java, -cp, the class path and the main class; the arguments
		// follow.
		String[] command = new String[4 + args.length];
		command[0] = javaTool("java");
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = ManageVallaza.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// A stop run logs to stop.log, so it never overwrites server.log, which output() reads.
		String log = args.length == 0 ? "server.log" : "stop.log";
		return new ProcessBuilder(command).directory(runFolder).redirectErrorStream(true)
				.redirectOutput(new File(runFolder, log)).start();
	}

	/** Runs "ManageVallaza stop" and checks that the server then ends with status 0. */
	private void stop(Process server) throws Exception {
		// The stop command must finish with 0 first, then the server must exit with 0 within ten
		// seconds.
		assertEquals(0, launch("stop").waitFor());
		assertTrue(server.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
	}

	/** Polls the address until it answers, for up to 30 seconds, and returns the body. */
	private String get(String address) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while(true){
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			if(connection instanceof HttpsURLConnection){
				trustSelfSigned((HttpsURLConnection) connection);
			}
			try(InputStream in = connection.getInputStream()){
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for(int n; (n = in.read(buffer)) > 0;){
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			}catch(IOException e){
				// A refused or failed request is retried every 250 ms; past the deadline the
				// server log is attached to the failure.
				if(System.currentTimeMillis() > deadline){
					throw new AssertionError("No answer from " + address + "\n" + output(), e);
				}
				Thread.sleep(250);
			}
		}
	}

	private static void trustSelfSigned(HttpsURLConnection connection) throws Exception {
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext context = SSLContext.getInstance("TLS");
		// The trust manager accepts any server chain, so the self-signed test certificate passes
		// the handshake.
		context.init(null, new TrustManager[] { trustAll }, null);
		connection.setSSLSocketFactory(context.getSocketFactory());
		// The host check is bypassed because the certificate's CN is the machine name while the
		// URL uses localhost.
		connection.setHostnameVerifier((host, session) -> true);
	}
}
