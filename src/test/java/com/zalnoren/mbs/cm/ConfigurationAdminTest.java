/*
 * The configuration admin's jobs through the registered services: configurations, factory and
 * non-persistent configurations, both storages and location binding.
 */
package com.zalnoren.mbs.cm;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ConfigurationAdminTest extends OsgiTestSupport {

	@Test
	public void configurationIsUpdatedReadListedAndDeleted() throws Exception {
		start();
		ConfigurationAdmin cm = cm();
		cm.getConfiguration("t.pid").update(dict("a", "1"));

		// A second getConfiguration for the same pid returns the stored properties, not a fresh
		// empty configuration.
		assertEquals("1", cm.getConfiguration("t.pid").getProperties().get("a"));
		Configuration[] listed = cm.listConfigurations("(a=1)");
		assertEquals(1, listed.length);
		assertEquals("t.pid", listed[0].getPid());

		listed[0].delete();
		// listConfigurations gives null, not an empty array, when nothing matches.
		assertNull(cm.listConfigurations("(service.pid=t.pid)"));
	}

	@Test
	public void factoryConfigurationsAreCreatedAndFound() throws Exception {
		start();
		Configuration generated = cm().createFactoryConfiguration("t.factory");
		generated.update(dict("a", "1"));
		// This one is never updated, so it has no properties: findFactoryConfigurations still
		// counts it, but listConfigurations skips it, which makes index 0 the generated one.
		Configuration chosen = (Configuration) ext("createFactoryConfigurationWithPid", "t.factory", "t.factory.chosen");

		assertEquals("t.factory.chosen", chosen.getPid());
		assertEquals("t.factory", chosen.getFactoryPid());
		assertEquals("t.factory", generated.getFactoryPid());
		assertEquals(2, ((List<?>) ext("findFactoryConfigurations", "t.factory")).size());
		assertEquals("1", cm().listConfigurations("(service.factoryPid=t.factory)")[0].getProperties().get("a"));
	}

	@Test
	public void nonPersistentConfigurationIsGoneAfterRestart() throws Exception {
		start();
		Configuration np = (Configuration) ext("createNonPersistentConfiguration", "t.np");
		np.update(dict("a", "1"));

		// The filter is applied as in listConfigurations, only over non-persistent configurations.
		assertEquals(1, ((Configuration[]) ext("listNonPersistentConfigurations", "(a=1)")).length);
		assertEquals(Boolean.FALSE, ext("isPersistent", "t.np"));
		restart();
		// After the restart the pid is not even known, not merely empty.
		assertNull(ext("findConfiguration", "t.np"));
	}

	@Test
	public void defaultStorageKeepsConfigurationOverRestart() throws Exception {
		start();
		cm().getConfiguration("t.kept").update(dict("a", "1"));
		// without Event Admin's managed service, nothing loads the stored configurations at start
		installed("org.apache.felix.eventadmin").stop();
		restart();
		// so the first call after the restart loads them and finds this one instead of replacing it
		assertEquals("1", cm().getConfiguration("t.kept").getProperties().get("a"));
		// Both the standard lookup and the extended one must see the value that was stored before
		// the restart.
		assertEquals("1", ((Configuration) ext("findConfiguration", "t.kept")).getProperties().get("a"));
	}

	@Test
	public void anUnusedSecondDatabaseManagerMayGo() throws Exception {
		start();
		Bundle stubs = installed("com.zalnoren.mbs.stubs");
		// Loaded through the stubs bundle, so the registered object's class is that bundle's
		// DBManager.
		Class<?> type = stubs.loadClass("com.zalnoren.mbs.services.db.DBManager");
		// The extra manager is registered and unregistered at once; the update and read that
		// follow must still succeed.
		stubs.getBundleContext().registerService(type.getName(),
				type.getConstructor(BundleContext.class).newInstance(stubs.getBundleContext()), null).unregister();
		cm().getConfiguration("t.after").update(dict("a", "1"));
		assertEquals("1", cm().getConfiguration("t.after").getProperties().get("a"));
	}

	private Bundle installed(String bsn) {
		// get throws NoSuchElementException when no installed bundle has that symbolic name.
		return Arrays.stream(bc.getBundles()).filter(b -> bsn.equals(b.getSymbolicName())).findFirst().get();
	}

	/** A fragment whose service file names the TestPersistenceManager, kept in pmDir. */
	private File pmFragment(File pmDir) throws Exception {
		System.setProperty("test.pm.dir", pmDir.getAbsolutePath());
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		// by name: the test's class path does not hold the PersistenceManager it implements
		String cls = "com.zalnoren.mbs.cm.TestPersistenceManager";
		try (InputStream in = getClass().getResourceAsStream("TestPersistenceManager.class")) {
			// The class bytes go under their package path, here
			// com/zalnoren/mbs/cm/TestPersistenceManager.class, so the class can be loaded from
			// the fragment.
			entries.put(cls.replace('.', '/') + ".class", in.readAllBytes());
		}
		// The service file holds just the implementation's class name, in the ServiceLoader
		// format.
		entries.put("META-INF/services/com.zalnoren.mbs.services.cm.spi.PersistenceManager", cls.getBytes("UTF-8"));
		// Fragment-Host attaches the fragment to the com.zalnoren.mbs.cm bundle, whose class path
		// then includes the fragment's entries.
		return bundle("t.pm", Collections.singletonMap(Constants.FRAGMENT_HOST, "com.zalnoren.mbs.cm"), entries);
	}

	@Test
	public void fragmentPersistenceManagerStoresConfigurations() throws Exception {
		File pmDir = tmp.newFolder("pm");
		start(pmFragment(pmDir));

		cm().getConfiguration("t.custom").update(dict("a", "1"));
		cm().createFactoryConfiguration("t.custom.f", null).update(dict("b", "2"));
		// This generated pid is used and deleted before the restart, so the last assertion checks
		// that the custom storage keeps the pid sequence, not just the surviving dictionaries.
		Configuration gone = cm().createFactoryConfiguration("t.custom.f", null);
		String gonePid = gone.getPid();
		gone.delete();
		// The manager wrote an entry named after the pid in its directory.
		assertTrue(new File(pmDir, "t.custom").exists());
		restart();
		assertEquals("1", ((Configuration) ext("findConfiguration", "t.custom")).getProperties().get("a"));
		// Index 0 is safe: the deleted factory configuration is gone, leaving only the one with
		// b=2.
		assertEquals("2", cm().listConfigurations("(service.factoryPid=t.custom.f)")[0].getProperties().get("b"));
		// generated PIDs go on after the restart, not again from the first
		assertNotEquals(gonePid, cm().createFactoryConfiguration("t.custom.f", null).getPid());
	}

	/**
	 * The timeout makes a call that blocks after the failed load fail the test instead of hanging
	 * it.
	 */
	@Test(timeout = 60000)
	public void persistenceManagerThatCannotListLetsLaterCallsThrough() throws Exception {
		// not there yet, so the first load fails
		File pmDir = new File(tmp.getRoot(), "pm");
		start(pmFragment(pmDir));
		// tracking a managed service makes that first load, unless the start already did
		bc.registerService(ManagedService.class, new Recorder(), dict(Constants.SERVICE_PID, "t.any"));
		// The directory appears only after the first load has failed, so this update succeeds only
		// if that failure left the storage usable.
		pmDir.mkdir();
		cm().getConfiguration("t.later").update(dict("a", "1"));
		assertTrue(new File(pmDir, "t.later").exists());
	}

	@Test
	public void boundConfigurationIsGivenOnlyToItsBundle() throws Exception {
		start();
		Bundle owner = startBundle("t.owner");
		Bundle other = startBundle("t.other");
		// The configuration is bound to the owner's location before either bundle registers a
		// managed service.
		cm().getConfiguration("t.bound", owner.getLocation()).update(dict("a", "1"));

		Recorder stranger = new Recorder();
		// The stranger registers first; a configuration bound to another bundle's location reaches
		// it only as null.
		other.getBundleContext().registerService(ManagedService.class, stranger, dict(Constants.SERVICE_PID, "t.bound"));
		Recorder own = new Recorder();
		owner.getBundleContext().registerService(ManagedService.class, own, dict(Constants.SERVICE_PID, "t.bound"));

		assertEquals("updated 1", own.next());
		assertEquals("updated null", stranger.next());
	}

	@Test
	public void dynamicBindingIsUndoneWhenItsBundleIsUninstalled() throws Exception {
		start();
		Configuration config = bindDynamicallyAndUninstall();
		// Unbinding follows the uninstall asynchronously, hence the wait; the configuration itself
		// must stay.
		await("unbinding", () -> config.getBundleLocation() == null);
		assertNotNull(ext("findConfiguration", "t.dyn"));
	}

	@Test
	public void dynamicallyBoundConfigurationIsDeletedOnUninstallWhenAsked() throws Exception {
		// Set before start, so the admin reads it when it starts.
		props.put("mbs.config.deleteConfigsOnUninstall", "true");
		start();
		bindDynamicallyAndUninstall();
		await("deletion", () -> ext("findConfiguration", "t.dyn") == null);
	}

	private Configuration bindDynamicallyAndUninstall() throws Exception {
		// A null location leaves the configuration unbound, so the first bundle whose managed
		// service receives it becomes its location.
		Configuration config = cm().getConfiguration("t.dyn", null);
		config.update(dict("a", "1"));
		Bundle user = startBundle("t.user");
		Recorder recorder = new Recorder();
		user.getBundleContext().registerService(ManagedService.class, recorder, dict(Constants.SERVICE_PID, "t.dyn"));
		assertEquals("updated 1", recorder.next());
		assertEquals(user.getLocation(), config.getBundleLocation());
		// After the one consumed update, no further delivery is waiting.
		assertFalse(recorder.calls.size() > 0);
		user.uninstall();
		return config;
	}

	@Test
	public void locationFactoryPidAndValueTypesSurviveRestart() throws Exception {
		// started before the admin: a location whose bundle is not yet resolved is dropped on load
		File holderJar = bundle("t.holder", new HashMap<String, String>(), new HashMap<String, byte[]>());
		start(holderJar);
		// The first location names no bundle; it is replaced below by the real bundle's location,
		// the one that must survive the restart.
		Configuration factory = (Configuration) ext("createFactoryConfigurationWithPid", "t.f", "t.f.one", "t.somewhere");
		// Integer, Long, String array and a Vector of Boolean and Character check that each value
		// type survives storage, not just strings.
		factory.update(dict("i", 7, "l", 8L, "arr", new String[] {"x", "y"}, "v", new Vector<Object>(Arrays.asList(true, 'c'))));
		String holder = holderJar.toURI().toString();
		factory.setBundleLocation(holder);
		restart();

		Configuration kept = (Configuration) ext("findConfiguration", "t.f.one");
		assertEquals("t.f", kept.getFactoryPid());
		assertEquals(holder, kept.getBundleLocation());
		assertEquals(7, kept.getProperties().get("i"));
		assertEquals(8L, kept.getProperties().get("l"));
		assertArrayEquals(new String[] {"x", "y"}, (String[]) kept.getProperties().get("arr"));
		assertEquals(Arrays.asList(true, 'c'), kept.getProperties().get("v"));
	}

	@Test
	public void badRequestsAreRejected() throws Exception {
		start();
		Configuration config = cm().getConfiguration("t.strict");
		// A plain Object is not an accepted property type, so update rejects it.
		assertThrows(IllegalArgumentException.class, () -> config.update(dict("a", new Object())));
		ext("createFactoryConfigurationWithPid", "t.f", "t.taken");
		assertThrows(IllegalArgumentException.class, () -> ext("createFactoryConfigurationWithPid", "t.f", "t.taken"));
		assertThrows(InvalidSyntaxException.class, () -> cm().listConfigurations("(broken"));
		config.delete();
		// A deleted configuration refuses further updates with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> config.update(dict("a", "1")));
	}
}
