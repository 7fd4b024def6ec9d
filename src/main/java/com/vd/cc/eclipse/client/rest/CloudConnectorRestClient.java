/*
 * Connects the CloudConnectorI calls to REST CloudConnector instances, one per configured host,
 * each paired with credentials kept in Eclipse secure storage under that host name. Every remote
 * call first fetches, or lazily builds, the connector for the current host preference and forwards
 * the call. On a SecurityException it shows a login dialog on the UI thread and repeats the call,
 * until the call succeeds or the user cancels, which surfaces as a RuntimeException. A preference
 * listener pushes timeout changes into cached connectors and discards them all on any other
 * preference change, so the next call rebuilds them from fresh settings. The connector map is
 * guarded by this object's monitor, which the listener, getCloudConnector and close all take.
 */
package com.vd.cc.eclipse.client.rest;

import com.gs.vd.eclipse.core.preferences.JenerateITCorePreferencesConstantsI;
import com.vd.cc.api.CloudConnectorI;
import com.vd.cc.client.rest.CloudConnector;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.DataNotAvailableException;
import com.vd.communication.exception.TargetNotCachedException;
import com.vd.transformation.data.TransformationRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.auth.Credentials;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.jenerateit.util.StringTools;

public class CloudConnectorRestClient implements CloudConnectorI {

	/**
	 * Registered with the plug-in preference store in the constructor; it synchronizes on the
	 * enclosing client before touching connectors.
	 */
	private final IPropertyChangeListener propertyListener;
	
	/**
	 * Credentials for one host, loaded once from the secure-storage node named after the host and
	 * refreshed through a login dialog. The same instance is passed to the CloudConnector and kept
	 * in the container, so a dialog updates exactly the values this object exposes.
	 */
	public static class CCCredentials implements Credentials {
		
		/**
		 * Null when nothing is stored or secure storage could not be read; written on the UI
		 * thread by the login dialog.
		 */
		String userName = null;
		String password = null;
		
		final String host;
		
		public CCCredentials(String host) {
			
			this.host = host;
			
			try {
			
				// A missing key yields the null default, which later makes getUserPrincipal
				// prompt.
				userName = this.getHostNode().get("username", null);
				password = this.getHostNode().get("password", null);
				
			} catch (StorageException e) {
				// A read failure is logged and treated as no stored login, so the user is asked on
				// first use instead of construction failing.
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while read secure preference", e));
				userName = null;
				password = null;
			}
		
		}
		
		@Override
		public synchronized Principal getUserPrincipal() {
			
			// With no user name the dialog is shown first; if the user cancels,
			// requestUserCredentials throws and no principal is returned.
			if (!StringTools.isText(userName)) {
				requestUserCredentials();
			}
			
			// Still null when the dialog was confirmed with a user name that has no text.
			return !StringTools.isText(userName) ? null : new Principal() {
				
				@Override
				public String getName() {
					// The anonymous principal reads the field on each call, so it also reports a
					// later change of userName.
					return userName;
				}
			};
		}
		
		@Override
		public synchronized String getPassword() {
			// May be null when nothing was stored and no dialog has run yet; unlike
			// getUserPrincipal, this getter never prompts.
			return password;
		}
		
		
		
		/**
		 * Blocks the calling thread until the dialog closes, because syncExec waits for the
		 * runnable, so background callers resume with the updated fields. It prefills the current
		 * values and saves accepted ones to secure storage. A cancel becomes a RuntimeException
		 * once the UI call returns.
		 */
		private void requestUserCredentials() {
			
			final Display d = Display.getDefault();
			
			// A holder the UI-thread runnable can set, since a captured local variable must be
			// effectively final.
			final AtomicBoolean cancel = new AtomicBoolean(false);
			d.syncExec(new Runnable() {
				
				@Override
				public void run() {
					LoginDialog dialog = new LoginDialog(d.getActiveShell());
					dialog.setUsername(userName);
					dialog.setPassword(password);
					
					// Cancel leaves userName and password unchanged.
					if (dialog.login() == Window.CANCEL) {
						cancel.set(true);
					}
					else {
						// Kept for the comparison below, so that changing only the password does
						// not wake jobs.
						String oldUserName = userName;
						CCCredentials.this.userName = dialog.getUsername();
						CCCredentials.this.password = dialog.getPassword();
						
						try {
						
							// The third argument true asks secure storage to encrypt the value. A
							// write failure is only logged, and the new values stay in memory for
							// this session.
							CCCredentials.this.getHostNode().put("username", CCCredentials.this.userName, true);
							CCCredentials.this.getHostNode().put("password", CCCredentials.this.password, true);
							
						} catch (StorageException e) {
							Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while write to secure preference", e));
						}
						
						// Null before the first login versus any entered name counts as a change,
						// so the first successful login always wakes the jobs.
						if (!StringTools.isTextEqual(oldUserName, userName)) {
							
							Activator.getDefault().getJobManager().wake();
									
						}
					}
					
				}
			});
			
			// Thrown on the calling thread rather than inside the runnable, so it ends the
			// caller's retry loop.
			if (cancel.get()) {
				throw new RuntimeException(Messages.CloudConnectorRestClient_7);
			}
			
		}
		
		/**
		 * Looked up on every call rather than cached; ISecurePreferences.node returns the child
		 * named by host, creating it if it is absent.
		 */
		final ISecurePreferences getHostNode() {
			return Activator.getDefault().getCredentialsNode().node(host);
		}
		
	}
	
	/**
	 * Pairs a connector with the credentials it was built with, so the retry path prompts on the
	 * same object the connector holds.
	 */
	private class CloudConnectorContainer {
		private final CCCredentials credentials;
		private final CloudConnector connector;
		
		public CloudConnectorContainer(CCCredentials credentials, CloudConnector connector) {
			this.credentials = credentials;
			this.connector = connector;
			
		}
	}
	
	/**
	 * Keyed by the host preference value at build time; LinkedHashMap iterates in creation order.
	 * It is read and changed only while holding this object's lock.
	 */
	private final Map<String, CloudConnectorContainer> connectors = new LinkedHashMap<String, CloudConnectorContainer>();
	
	
	public CloudConnectorRestClient() {
		
		this.propertyListener = new IPropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				synchronized (CloudConnectorRestClient.this) {
				// Timeout changes are applied in place to every cached connector; the new value
				// must be an Integer, or the cast throws ClassCastException.
				if (event.getProperty().compareTo("com.vd.cc-eclipse-client-rest.connect.timeout") == 0) {
					for (CloudConnectorContainer ccc : connectors.values()) {
						ccc.connector.setConnectionTimeout((Integer)event.getNewValue());
					}
				}
				else if (event.getProperty().compareTo("com.vd.cc-eclipse-client-rest.read.timeout") == 0) {
					for (CloudConnectorContainer ccc : connectors.values()) {
						ccc.connector.setReadTimeout((Integer)event.getNewValue());
					}
				}
				else {
					
					// Any other property of the store, such as protocol or port, resets and drops
					// all connectors. Failures are logged per connector so the rest are still
					// reset, and the clear makes getCloudConnector rebuild from current settings.
					for (CloudConnectorContainer ccc : connectors.values()) {
						
						try {
							ccc.connector.reset();
						} catch (Exception e) {
							Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
									"Error while reset the Cloud-Connector instance", e));
						}
						
					}
					
					connectors.clear();
				}
				}
			}
		};
		
		// Runs once per instance, so each new client adds another listener and another entry in
		// the activator's allConnections.
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this.propertyListener);
		
		Activator.getDefault().allConnections.add(this);
		
		
	}
	

	
	/**
	 * Returns the container for the current host preference, building and caching it on first
	 * request. The scheme is https when the protocol preference is true and http otherwise, and
	 * the path is fixed. The job limit comes from the core plug-in preferences and defaults to 20
	 * when it is unset.
	 */
	private synchronized CloudConnectorContainer getCloudConnector() throws IOException {
		
		String host = Activator.getDefault().getPreferenceStore().getString("com.vd.cc-eclipse-client-rest.host");
		
		// Only the host is the key, so a changed port or protocol reuses the cached entry until
		// the listener clears the map.
		if (!connectors.containsKey(host)) {
			
			
			try {
			
				CCCredentials credentials = new CCCredentials(host);
				
				CloudConnector cc = new CloudConnector(new URI(
						
						Activator.getDefault().getPreferenceStore().getBoolean("com.vd.cc-eclipse-client-rest.protocol") ? "https" : "http",
						null, 
						Activator.getDefault().getPreferenceStore().getString("com.vd.cc-eclipse-client-rest.host"), 
						Activator.getDefault().getPreferenceStore().getInt("com.vd.cc-eclipse-client-rest.port"), 
						"/ccdelegate/1.0/jaxrs/", null, null), 
						Activator.getDefault().getPreferenceStore().getInt("com.vd.cc-eclipse-client-rest.connect.timeout"),
						Activator.getDefault().getPreferenceStore().getInt("com.vd.cc-eclipse-client-rest.read.timeout"),
						Platform.getPreferencesService().getInt(
								"com.vd.jenerateit-eclipse-core", 
								JenerateITCorePreferencesConstantsI.NUMBER_OF_MAX_JENERATEIT_JOBS, 
								20, null), 
						credentials);
				
				connectors.put(host, new CloudConnectorContainer(credentials, cc));
				
			} catch (URISyntaxException e) {
				// A malformed host or port becomes an IOException with the syntax message
				// appended; nothing is cached, so the next call tries again.
				throw new IOException(Messages.CloudConnectorRestClient_16 + e.getMessage());
			}
		}
		
		return connectors.get(host);
		
	}

	/**
	 * Closes every cached connector, ignoring failures, then empties the map; a later call builds
	 * new connectors, so the client stays usable.
	 */
	@Override
	public synchronized void close() throws IOException {
		

		for (CloudConnectorContainer ccc : connectors.values()) {
			try {
				ccc.connector.close();
			} catch (Exception e) {
				// closing is best effort, continue with the remaining connectors
			}
		}
		
		connectors.clear();
		
	}

	@Override
	public void reset() throws CloudConnectorException, SecurityException,
			IOException {
		
		// Unlike the other calls, a SecurityException here is not retried and passes to the
		// caller; only the current host's connector is reset.
		getCloudConnector().connector.reset();
		
	}

	/**
	 * Retry pattern shared by the remote calls below: the call runs outside this object's lock, a
	 * SecurityException prompts through the container's credentials, and then the method calls
	 * itself. Repeated rejections keep prompting, each time one call deeper, until success or
	 * cancel.
	 */
	@Override
	public ProjectList getProjects() throws CloudConnectorException,
			SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			return ccc.connector.getProjects();
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			// Fetches the container again, so a host change made during the dialog takes effect on
			// the retry.
			return this.getProjects();
					
		}
		
	}

	@Override
	public void startTransaction(Long projectId)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			ccc.connector.startTransaction(projectId);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			// Returns nothing, so the retry simply repeats the call.
			this.startTransaction(projectId);
					
		}

	}

	/**
	 * The model is read once into memory, so a retry sends it whole again.
	 */
	@Override
	public LoadResultList load(Long projectId, Long generatorId,
			InputStream model) throws CloudConnectorException,
			DataNotAvailableException, SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		// Reads the caller's stream to its end, without closing it; a read failure throws
		// IOException before any remote call.
		model = new ByteArrayInputStream(model.readAllBytes());
		
		try {
			
			return ccc.connector.load(projectId, generatorId, model);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			// A ByteArrayInputStream's mark starts at position 0, so reset rewinds to the first
			// byte even if the failed call read part of it. The retry then buffers these same
			// bytes again.
			model.reset();
			return this.load(projectId, generatorId, model);
					
		}

	}

	/**
	 * oldContent is read once into memory in the same way.
	 */
	@Override
	public TransformationResult transform(Long projectId, Long generatorId,
			URI target, TransformationRequest request, InputStream oldContent)
			throws CloudConnectorException, DataNotAvailableException,
			TargetNotCachedException, SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		oldContent = new ByteArrayInputStream(oldContent.readAllBytes());
		
		try {
			
			return ccc.connector.transform(projectId, generatorId, target, request, oldContent);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			// Same rewind as in load; target and request pass unchanged to the retry.
			oldContent.reset();
			return this.transform(projectId, generatorId, target, request, oldContent);
					
		}

	}

	@Override
	public InputStream getTargetContent(Long projectId, Long generatorId,
			URI target) throws CloudConnectorException,
			DataNotAvailableException, SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			// The returned stream comes directly from the connector; failures other than
			// SecurityException are not caught.
			return ccc.connector.getTargetContent(projectId, generatorId, target);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return this.getTargetContent(projectId, generatorId, target);
					
		}

	}



	/**
	 * The nine message queries differ only in scope: project, then project and generator, then
	 * project, generator and target.
	 */
	@Override
	public com.vd.communication.data.Messages getErrors(Long projectId) throws CloudConnectorException,
			DataNotAvailableException, SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			return ccc.connector.getErrors(projectId);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return this.getErrors(projectId);
					
		}

	}

	@Override
	public com.vd.communication.data.Messages getWarnings(Long projectId) throws CloudConnectorException,
			DataNotAvailableException, SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			return ccc.connector.getWarnings(projectId);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return this.getWarnings(projectId);
					
		}

	}

	@Override
	public com.vd.communication.data.Messages getInfos(Long projectId) throws CloudConnectorException,
			DataNotAvailableException, SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			return ccc.connector.getInfos(projectId);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return this.getInfos(projectId);
					
		}

	}

	/**
	 * Narrowed to one generator of the project, with the same prompt-and-retry handling.
	 */
	@Override
	public com.vd.communication.data.Messages getErrors(Long projectId, Long generatorId)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			return ccc.connector.getErrors(projectId, generatorId);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return this.getErrors(projectId, generatorId);
					
		}

	}

	@Override
	public com.vd.communication.data.Messages getWarnings(Long projectId, Long generatorId)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			return ccc.connector.getWarnings(projectId, generatorId);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return this.getWarnings(projectId, generatorId);
					
		}

	}

	@Override
	public com.vd.communication.data.Messages getInfos(Long projectId, Long generatorId)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			return ccc.connector.getInfos(projectId, generatorId);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return this.getInfos(projectId, generatorId);
					
		}

	}

	/**
	 * Narrowed further to one target URI.
	 */
	@Override
	public com.vd.communication.data.Messages getErrors(Long projectId, Long generatorId, URI target)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			return ccc.connector.getErrors(projectId, generatorId, target);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return this.getErrors(projectId, generatorId, target);
					
		}

	}

	@Override
	public com.vd.communication.data.Messages getWarnings(Long projectId, Long generatorId, URI target)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			return ccc.connector.getWarnings(projectId, generatorId, target);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return this.getWarnings(projectId, generatorId, target);
					
		}

	}

	@Override
	public com.vd.communication.data.Messages getInfos(Long projectId, Long generatorId, URI target)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			return ccc.connector.getInfos(projectId, generatorId, target);
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return this.getInfos(projectId, generatorId, target);
					
		}

	}

	
	/**
	 * Sends a watchdog call with the same prompt-and-retry handling; as it returns nothing, the
	 * retry just repeats the call.
	 */
	public void watchdog() throws CloudConnectorException, SecurityException, IOException {
		
		CloudConnectorContainer ccc = getCloudConnector();
		
		try {
			
			ccc.connector.watchdog();
			
		}
		catch (SecurityException e) {
			ccc.credentials.requestUserCredentials();
			this.watchdog();
					
		}

	}


    	
}
