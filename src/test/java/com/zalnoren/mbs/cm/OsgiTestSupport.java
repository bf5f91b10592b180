/*
 * Starts an embedded Apache Felix with the bundles the README start installs (target/bundles and
 * this bundle), a fresh storage folder per test, and hands out the registered services.
 */
package com.zalnoren.mbs.cm;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

public abstract class OsgiTestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Framework properties of the next start; tests add the program's settings here. */
	protected final Map<String, String> props = new HashMap<String, String>();

	protected Framework framework;

	protected BundleContext bc;

	private File storage;

	/** Installs target/bundles, the extra bundles (e.g. a fragment) and this bundle, then starts them. */
	protected void start(File... extra) throws Exception {
		storage = tmp.newFolder("felix-cache");
		launch();
		List<File> files = new ArrayList<File>(Arrays.asList(new File(System.getProperty("bundles.dir")).listFiles()));
		files.sort(null);
		files.addAll(Arrays.asList(extra));
		files.add(new File(System.getProperty("cm.bundle")));
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File f : files) {
			// the system bundle exports the same cm API from the test's class path, so both sides share it
			if (f.getName().startsWith("org.osgi.service.cm")) {
				continue;
			}
			bundles.add(bc.installBundle(f.toURI().toString()));
		}
		for (Bundle b : bundles) {
			if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				b.start();
			}
		}
	}

	/** Stops the framework and starts it again on the same storage folder. */
	protected void restart() throws Exception {
		stop();
		launch();
	}

	private void launch() throws Exception {
		Map<String, String> config = new HashMap<String, String>(props);
		config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				"org.osgi.service.cm;version=1.5.0,org.osgi.service.event;version=1.4.1");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		bc = framework.getBundleContext();
	}

	@After
	public void stop() throws Exception {
		if (framework != null) {
			framework.stop();
			framework.waitForStop(20000);
			framework = null;
		}
	}

	protected <T> T service(Class<T> type) throws Exception {
		for (int i = 0; i < 100; i++) {
			ServiceReference<T> ref = bc.getServiceReference(type);
			if (ref != null) {
				return bc.getService(ref);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no service " + type.getName());
	}

	protected ConfigurationAdmin cm() throws Exception {
		return service(ConfigurationAdmin.class);
	}

	/** Calls an ExtConfigurationAdmin method; the test does not share that interface's class. */
	protected Object ext(String method, Object... args) throws Exception {
		ConfigurationAdmin cm = cm();
		for (Method m : Class.forName("com.zalnoren.mbs.services.cm.ExtConfigurationAdmin", true,
				cm.getClass().getClassLoader()).getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(cm, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	protected static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** Installs and starts a bundle that holds only a manifest; tests register services through it. */
	protected Bundle startBundle(String bsn) throws Exception {
		Bundle b = bc.installBundle(bundle(bsn, new HashMap<String, String>(), new HashMap<String, byte[]>()).toURI().toString());
		b.start();
		return b;
	}

	protected static Hashtable<String, Object> dict(Object... keyValues) {
		Hashtable<String, Object> d = new Hashtable<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			d.put((String) keyValues[i], keyValues[i + 1]);
		}
		return d;
	}

	/** A ManagedService / ManagedServiceFactory that records its calls as "updated pid props" / "deleted pid". */
	protected static class Recorder implements ManagedService, ManagedServiceFactory {

		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

		public void updated(Dictionary<String, ?> properties) {
			calls.add("updated " + (properties == null ? null : properties.get("a")));
		}

		public void updated(String pid, Dictionary<String, ?> properties) {
			calls.add("updated " + pid + " " + properties.get("a"));
		}

		public void deleted(String pid) {
			calls.add("deleted " + pid);
		}

		public String getName() {
			return "recorder";
		}

		String next() throws InterruptedException {
			String call = calls.poll(10, TimeUnit.SECONDS);
			assertNotNull("no call", call);
			return call;
		}
	}

	/** Writes a bundle jar with the given manifest headers and entries (name, content). */
	protected File bundle(String bsn, Map<String, String> headers, Map<String, byte[]> entries) throws Exception {
		Manifest mf = new Manifest();
		Attributes main = mf.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		main.putValue(Constants.BUNDLE_SYMBOLICNAME, bsn);
		if (!headers.containsKey(Constants.FRAGMENT_HOST)) {
			main.putValue(Constants.IMPORT_PACKAGE, "org.osgi.service.cm");
		}
		for (Map.Entry<String, String> h : headers.entrySet()) {
			main.putValue(h.getKey(), h.getValue());
		}
		File file = new File(tmp.getRoot(), bsn + ".jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), mf)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				out.putNextEntry(new JarEntry(e.getKey()));
				out.write(e.getValue());
			}
		}
		return file;
	}
}
