/*
 * Boots Equinox with a keyring and master password under the given folder, installs each class
 * path entry except the framework jar as a reference bundle, starts the non-fragments and returns
 * the plug-in's bundle. main runs a command through that bundle's class loader, so it sees the
 * plug-in's Activator, then shuts the framework down.
 */
package com.vd.cc.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.vd.cc.eclipse.client.rest.*;

import java.io.*;
import java.net.URI;
import java.nio.file.Files;
import java.util.*;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.*;

/** Stand-in for the Eclipse host: boots Equinox in-process, then plays the plug-in that calls us. */
public class EclipseHost {

	/** @return the plug-in's bundle, with the class path installed and started */
	public static Bundle start(File folder) throws Exception {
		File password = new File(folder, "master-password");
		if (!password.exists()) {
			folder.mkdirs();
			Files.writeString(password.toPath(), UUID.randomUUID().toString());
		}
		EclipseStarter.setInitialProperties(Map.of("osgi.configuration.area", Files.createTempDirectory("cc-config").toUri().toString(),
				"osgi.instance.area", new File(folder, "workspace").toURI().toString(), "osgi.parentClassloader", "fwk",
				"org.osgi.framework.bootdelegation", "org.apache.http.*,org.junit.*,org.hamcrest.*,com.sun.*"));
		BundleContext context = EclipseStarter.startup(new String[] { "-eclipse.keyring", new File(folder, "keyring").getPath(), "-eclipse.password", password.getPath() }, null);
		List<Bundle> bundles = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!new File(entry).getName().startsWith("org.eclipse.osgi-")) {
				bundles.add(context.installBundle("reference:" + new File(entry).toURI()));
			}
		}
		Bundle plugin = null;
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get("Fragment-Host") == null) {
				bundle.start();
			}
			plugin = Activator.PLUGIN_ID.equals(bundle.getSymbolicName()) ? bundle : plugin;
		}
		return plugin;
	}

	public static void main(String[] args) throws Exception {
		try {
			start(new File(".cc-host")).loadClass(EclipseHost.class.getName()).getMethod("run", String[].class).invoke(null, (Object) args);
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/** Runs one command of the README inside the plug-in's bundle. */
	public static void run(String[] args) throws Exception {
		Activator.getDefault().getPreferenceStore().setValue(Activator.PLUGIN_ID + ".host", args[0]);
		Activator.getDefault().getPreferenceStore().setValue(Activator.PLUGIN_ID + ".port", Integer.parseInt(args[1]));
		Long project = args.length > 3 ? Long.valueOf(args[3]) : null;
		Long generator = args.length > 4 ? Long.valueOf(args[4]) : null;
		URI target = args.length > 5 ? URI.create(args[5]) : null;
		CloudConnectorRestClient client = new CloudConnectorRestClient();
		Object result = "done";
		try {
			switch (args[2]) {
			case "projects" -> result = client.getProjects();
			case "transaction" -> client.startTransaction(project);
			case "load" -> result = client.load(project, generator, new FileInputStream(args[5]));
			case "transform" -> result = new String(client.transform(project, generator, target, null, InputStream.nullInputStream()).content(), UTF_8);
			case "content" -> result = new String(client.getTargetContent(project, generator, target).readAllBytes(), UTF_8);
			case "reset" -> client.reset();
			case "watchdog" -> client.watchdog();
			default -> { // errors, warnings or infos
				Object[] values = Arrays.copyOf(new Object[] { project, generator, target }, args.length - 3);
				Class<?>[] types = Arrays.copyOf(new Class<?>[] { Long.class, Long.class, URI.class }, values.length);
				result = client.getClass().getMethod("get" + args[2].substring(0, 1).toUpperCase() + args[2].substring(1), types).invoke(client, values);
			}
			}
		} finally {
			client.close();
		}
		System.out.println(result);
	}
}
