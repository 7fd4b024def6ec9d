package com.vd.cc.eclipse.client.rest;

import com.vd.cc.stub.EclipseHost;

import java.nio.file.Files;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;

/** Runs a test class as loaded by the plug-in's bundle, in Equinox booted once. */
public class InFramework extends BlockJUnit4ClassRunner {

	private static Bundle plugin;

	public InFramework(Class<?> testClass) throws Exception {
		super(inPlugin(testClass));
	}

	/**
	 * Equinox is booted once per JVM, shared by all test classes. The class is loaded through the
	 * bundle so that the test sees the started Activator rather than a copy from the application
	 * class loader.
	 */
	private static Class<?> inPlugin(Class<?> testClass) throws Exception {
		if (plugin == null) {
			plugin = EclipseHost.start(Files.createTempDirectory("cc-host").toFile());
		}
		return plugin.loadClass(testClass.getName());
	}
}
