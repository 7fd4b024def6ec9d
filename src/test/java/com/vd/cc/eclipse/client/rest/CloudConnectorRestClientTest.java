package com.vd.cc.eclipse.client.rest;

import static org.junit.Assert.*;

import com.vd.cc.stub.CloudConnectorServer;
import com.vd.communication.exception.*;

import java.io.*;
import java.net.URI;
import java.util.*;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.*;
import org.junit.runner.RunWith;

@RunWith(InFramework.class)
public class CloudConnectorRestClientTest {

	private final Activator plugin = Activator.getDefault();
	private final IPreferenceStore store = plugin.getPreferenceStore();
	private final ISecurePreferences login = plugin.getCredentialsNode().node("localhost");
	/**
	 * One shared instance, so tearDown's timerExec(-1, ...) cancels the very runnable that was
	 * armed.
	 */
	private final Runnable answering = this::answer;
	private String[] logins = {};
	private final List<String> shown = new ArrayList<>();
	/**
	 * Port 0 takes a free port; its login matches the one stored below and it knows projects 1 and
	 * 2.
	 */
	private CloudConnectorServer server = new CloudConnectorServer(0, "user", "secret", "1=One", "2=Two");
	private CloudConnectorRestClient client;

	public CloudConnectorRestClientTest() throws Exception {
		plugin.getJobManager().cancel();
		plugin.getJobManager().join();
		plugin.allConnections.clear();
		store.setValue(Activator.PLUGIN_ID + ".host", "localhost");
		store.setValue(Activator.PLUGIN_ID + ".port", server.getPort());
		login.put("username", "user", true);
		login.put("password", "secret", true);
		// A throwaway client opens project 1's transaction, without which the server refuses loads
		// with 404.
		new CloudConnectorRestClient().startTransaction(1L);
		client = new CloudConnectorRestClient();
		answer();
	}

	@After
	public void tearDown() {
		Display.getDefault().timerExec(-1, answering);
		server.stop();
	}

	private void answer() {
		// Re-armed first, so polling goes on every 200 ms whatever the branch below does.
		Display.getDefault().timerExec(200, answering);
		Shell shell = Display.getDefault().getActiveShell();
		if (shell != null && shell.getData() instanceof LoginDialog dialog) {
			shown.add(dialog.usernameText.getText() + "/" + dialog.passwordText.getText());
			if (logins.length == 0) {
				shell.close();
			} else {
				dialog.usernameText.setText(logins[0]);
				dialog.passwordText.setText(logins[1]);
				// Drops the used pair: { "", "", "user", "secret" } answers the first dialog with
				// blanks and the second with the valid login.
				logins = Arrays.copyOfRange(logins, 2, logins.length);
				dialog.okPressed();
			}
		}
	}

	private String load(String model) throws Exception {
		return client.load(1L, 2L, new ByteArrayInputStream(model.getBytes())).toString();
	}

	private String content(String target) throws Exception {
		return new String(client.getTargetContent(1L, 2L, URI.create(target)).readAllBytes());
	}

	@Test
	public void startAndProjects() throws Exception {
		assertEquals(8080, store.getDefaultInt(Activator.PLUGIN_ID + ".port"));
		assertEquals("{1=One, 2=Two}", client.getProjects().toString());
	}

	@Test
	public void transaction() throws Exception {
		assertThrows(DataNotAvailableException.class, () -> client.startTransaction(9L));
	}

	@Test
	public void loadAndMessages() throws Exception {
		assertEquals("[a, b]", load("a=A\nb=\nc"));
		assertEquals("[no target in line c]", client.getErrors(1L).toString());
		assertEquals("[empty target b]", client.getWarnings(1L, 2L).toString());
		assertEquals("[generated a]", client.getInfos(1L, 2L, URI.create("a")).toString());
	}

	@Test
	public void transformAndContent() throws Exception {
		load("a=A");
		assertEquals("A", new String(client.transform(1L, 2L, URI.create("a"), null, InputStream.nullInputStream()).content()));
		assertThrows(TargetNotCachedException.class, () -> client.transform(1L, 2L, URI.create("b"), null, InputStream.nullInputStream()));
		assertEquals("A", content("a"));
	}

	@Test
	public void reset() throws Exception {
		load("a=A");
		client.reset();
		// The server's reset cleared the loaded target, so reading it now gives 404.
		assertThrows(DataNotAvailableException.class, () -> content("a"));
		login.put("password", "wrong", true);
		assertThrows(SecurityException.class, new CloudConnectorRestClient()::reset);
	}

	@Test
	public void close() throws Exception {
		client.getProjects();
		client.close();
		client.getProjects();
	}

	@Test
	public void watchdog() throws Exception {
		plugin.getJobManager().wake();
		// Waits at most 20 times 100 ms, about two seconds, for the server to count two watchdog
		// calls.
		for (int i = 0; i < 20 && server.watchdogCalls < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, server.watchdogCalls);
	}

	@Test
	public void badAddress() throws Exception {
		store.setValue(Activator.PLUGIN_ID + ".host", "bad host");
		assertTrue(assertThrows(IOException.class, client::getProjects).getMessage().startsWith(Messages.CloudConnectorRestClient_16));
	}

	@Test
	public void login() throws Exception {
		plugin.allConnections.clear();
		login.clear();
		// With no stored login and no answers, the dialog is closed and the call fails with
		// CloudConnectorRestClient_7.
		assertEquals(Messages.CloudConnectorRestClient_7, assertThrows(RuntimeException.class, client::getProjects).getMessage());
		logins = new String[] { "", "", "user", "secret" };
		client.getProjects();
		// The blank pair is answered first and the valid one next; afterwards the password is
		// expected in encrypted form and the watchdog job scheduled.
		assertTrue(login.isEncrypted("password") && plugin.getJobManager().getState() != Job.NONE);
		// logins is empty again, so this passes only if the new client needs no dialog.
		new CloudConnectorRestClient().getProjects();
	}

	@Test
	public void wrongLogin() throws Exception {
		login.put("password", "wrong", true);
		logins = new String[] { "user", "secret" };
		assertEquals("[a, b]", load("a=A\nb=B"));
		assertEquals(Job.NONE, plugin.getJobManager().getState());
		// Exactly one dialog came up, seeded with the stored user and the wrong password.
		assertEquals("[user/wrong]", shown.toString());
	}

	@Test
	public void preferences() throws Exception {
		load("a=A");
		store.setValue(Activator.PLUGIN_ID + ".connect.timeout", 5000);
		store.setValue(Activator.PLUGIN_ID + ".read.timeout", 5000);
		assertEquals("A", content("a"));
		CloudConnectorServer second = new CloudConnectorServer(0, "user", "secret", "3=Three");
		store.setValue(Activator.PLUGIN_ID + ".port", second.getPort());
		// The same client follows the changed port on its next call.
		assertEquals("{3=Three}", client.getProjects().toString());
		second.stop();
	}
}
