/*
 * Keeps the plug-in's shared state between start and stop: the static instance, the open clients,
 * a lazily loaded preference store and a job that calls every listed client's watchdog a minute
 * after start and each minute after. stop cancels the job before closing the clients and saves
 * preferences only if something loaded them.
 */
package com.vd.cc.eclipse.client.rest;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;

import org.eclipse.core.runtime.*;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.security.storage.*;
import org.eclipse.jface.preference.*;
import org.osgi.framework.BundleContext;

/** The plug-in's activator: its preferences, stored logins and the watchdog job. */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.vd.cc-eclipse-client-rest";

	private static Activator plugin;

	/**
	 * Copy-on-write, so the job's loop and the one in stop can iterate while other threads add or
	 * remove clients.
	 */
	public final List<CloudConnectorRestClient> allConnections = new CopyOnWriteArrayList<>();

	private PreferenceStore preferenceStore;
	private WatchdogJob jobManager;

	/** Runs the watchdog of every client each minute, and at once when woken. */
	public class WatchdogJob extends Job {

		WatchdogJob() {
			super("Cloud-Connector watchdog");
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			for (CloudConnectorRestClient client : allConnections) {
				try {
					client.watchdog();
				} catch (Exception e) {
					getLog().log(new Status(IStatus.WARNING, PLUGIN_ID, "Error while run the watchdog", e));
				}
			}
			// A cancelled run does not reschedule, so the cancel in stop ends the cycle.
			if (!monitor.isCanceled()) {
				schedule(60000);
			}
			return Status.OK_STATUS;
		}

		public void wake() {
			// schedule covers a job that is not scheduled at all, and wakeUp covers one sleeping
			// on its delay, so either way it runs soon.
			schedule();
			wakeUp();
		}
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		jobManager = new WatchdogJob();
		jobManager.schedule(60000);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		jobManager.cancel();
		for (CloudConnectorRestClient client : allConnections) {
			try {
				client.close();
			} catch (IOException e) {
				// closing is best effort
			}
		}
		if (preferenceStore != null) {
			preferenceStore.save();
		}
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public synchronized IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			// Defaults are set before load, so saved values override them and keys never saved
			// still read the defaults.
			preferenceStore = new PreferenceStore(getStateLocation().append("preferences.properties").toOSString());
			preferenceStore.setDefault(PLUGIN_ID + ".host", "localhost");
			preferenceStore.setDefault(PLUGIN_ID + ".port", 8080);
			preferenceStore.setDefault(PLUGIN_ID + ".connect.timeout", 10000);
			preferenceStore.setDefault(PLUGIN_ID + ".read.timeout", 60000);
			try {
				preferenceStore.load();
			} catch (IOException e) {
				// not saved yet
			}
		}
		return preferenceStore;
	}

	public ISecurePreferences getCredentialsNode() {
		return SecurePreferencesFactory.getDefault().node(PLUGIN_ID);
	}

	public WatchdogJob getJobManager() {
		return jobManager;
	}
}
