/*
 * The loader: .properties files under the configuration root become configurations.
 */
package com.zalnoren.mbs.cm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.Configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LoaderTest extends OsgiTestSupport {

	private File root;

	@Before
	public void configRoot() throws Exception {
		root = tmp.newFolder("config");
		// Set in @Before, so every test's framework reads files from this fresh root, where write
		// puts them.
		props.put("com.zalnoren.mbs.osgi.cm.config.root", root.getAbsolutePath());
	}

	@After
	public void clearSystemProperties() {
		// System properties outlive a test, so the two that tests set are cleared after each one.
		System.clearProperty("com.zalnoren.mbs.osgi.cm.config.global");
		System.clearProperty("test.subst.value");
	}

	private File write(String path, String... lines) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		// Lines are joined with \n and no newline is added after the last one.
		Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private Dictionary<String, Object> properties(String pid) throws Exception {
		Configuration config = (Configuration) ext("findConfiguration", pid);
		// Null when no configuration has the pid, so tests can assert absence.
		return config == null ? null : config.getProperties();
	}

	@Test
	public void fileBecomesConfigurationAndFollowsChangesWhilePolling() throws Exception {
		// A short period, so several polling passes fall within the 500 ms sleep below.
		props.put("com.zalnoren.mbs.osgi.cm.polling.period", "100");
		File file = write("common/t.file.properties", "a=1");
		write("common/t.pollf/one.properties", "a=1");
		start();
		await("loaded", () -> properties("t.file") != null);
		assertEquals("1", properties("t.file").get("a"));
		// an unchanged factory file is not applied again by the next passes
		Configuration factory = (Configuration) ((List<?>) ext("findFactoryConfigurations", "t.pollf")).get(0);
		long changes = factory.getChangeCount();
		Thread.sleep(500);
		assertEquals(changes, factory.getChangeCount());

		write("common/t.file.properties", "a=2");
		// Moving the modification time 5 s ahead makes the rewrite count as newer even where file
		// timestamps are coarse.
		file.setLastModified(System.currentTimeMillis() + 5000);
		await("changed", () -> "2".equals(properties("t.file").get("a")));

		// While polling, removing the file removes its configuration.
		file.delete();
		await("deleted", () -> ext("findConfiguration", "t.file") == null);
	}

	@Test
	public void fileRemovedWhileStoppedIsDeletedAtNextStart() throws Exception {
		File file = write("common/t.gone.properties", "a=1");
		start();
		// No wait is needed: the file is applied by the time start returns.
		assertEquals("1", properties("t.gone").get("a"));
		file.delete();
		restart();
		await("deleted", () -> ext("findConfiguration", "t.gone") == null);
	}

	@Test
	public void aConfigurationDeletedByHandDoesNotStopTheOtherFiles() throws Exception {
		// t.gone comes before some of the others in the pass
		File kept = write("common/t.gone.properties", "a=1");
		start();
		((Configuration) ext("findConfiguration", "t.gone")).delete();
		// Touching the file makes the next start handle t.gone, whose configuration no longer
		// exists, ahead of some of the new files, which must load anyway.
		kept.setLastModified(System.currentTimeMillis() + 5000);
		for (int i = 1; i <= 4; i++) {
			write("common/t.new" + i + ".properties", "a=" + i);
		}
		restart();
		for (int i = 1; i <= 4; i++) {
			assertEquals(String.valueOf(i), properties("t.new" + i).get("a"));
		}
	}

	@Test
	public void subFolderMakesFactoryConfigurationsAndProfileOverridesCommon() throws Exception {
		props.put("com.zalnoren.mbs.osgi.cm.config.profiles", "dev");
		// A file in the subfolder t.fact becomes a factory configuration of factory pid t.fact.
		write("common/t.fact/one.properties", "a=1");
		write("common/t.over.properties", "a=common", "b=kept");
		// The dev profile overrides a; b, which dev does not set, keeps its common value.
		write("dev/t.over.properties", "a=dev");
		start();

		List<?> factory = (List<?>) ext("findFactoryConfigurations", "t.fact");
		assertEquals(1, factory.size());
		assertEquals("1", ((Configuration) factory.get(0)).getProperties().get("a"));
		assertEquals("dev", properties("t.over").get("a"));
		assertEquals("kept", properties("t.over").get("b"));
	}

	@Test
	public void typedKeysGiveTypedValuesAndABadOneRejectsTheFile() throws Exception {
		// With the version 2.0 header, key:Type gives typed values; spaces around = are trimmed,
		// so ch becomes the character z.
		write("common/t.typed.properties", "# version = 2.0", "port:Integer=8080", "on:Boolean=true", "ch:Character = z", "name=plain");
		// One value that does not fit its type keeps the whole file from being applied.
		write("common/t.bad.properties", "# version = 2.0", "port:Integer=eighty", "name=x");
		start();

		assertEquals(8080, properties("t.typed").get("port"));
		assertEquals(Boolean.TRUE, properties("t.typed").get("on"));
		assertEquals('z', properties("t.typed").get("ch"));
		assertEquals("plain", properties("t.typed").get("name"));
		assertNull(properties("t.bad"));
	}

	@Test
	public void ignoreInvalidPropertiesSkipsOnlyTheBadLine() throws Exception {
		// With this switch only the bad line is dropped and the rest of the file is applied.
		props.put("com.zalnoren.mbs.osgi.cm.config.ignoreInvalidProperties", "true");
		write("common/t.bad.properties", "# version = 2.0", "port:Integer=eighty", "name=x");
		start();

		assertNull(properties("t.bad").get("port"));
		assertEquals("x", properties("t.bad").get("name"));
	}

	@Test
	public void version3FileIsBoundToItsBundle() throws Exception {
		// In a version 3.0 file, the bundle header names a symbolic name; the configuration is
		// bound to that bundle's location.
		write("common/t.bound.properties", "# version = 3.0", "# bundle = t.target", "a=1");
		File target = bundle("t.target", new HashMap<String, String>(), new HashMap<String, byte[]>());
		start(target);

		Bundle bundle = bc.getBundle(target.toURI().toString());
		assertEquals(bundle.getLocation(), ((Configuration) ext("findConfiguration", "t.bound")).getBundleLocation());
	}

	@Test
	public void variablesAreSubstitutedAndUnresolvedOnesDropped() throws Exception {
		System.setProperty("test.subst.value", "fromSystem");
		// ${a} refers to the key a in the same file and sees its substituted value; a variable
		// found neither there nor in the system properties drops its key.
		write("common/t.subst.properties", "a=${test.subst.value}", "b=${a}-again", "c=${no.such.variable}");
		start();

		assertEquals("fromSystem", properties("t.subst").get("a"));
		assertEquals("fromSystem-again", properties("t.subst").get("b"));
		assertNull(properties("t.subst").get("c"));
	}

	@Test
	public void globalPropertiesFileAddsValues() throws Exception {
		// The global file's blank line and comment are skipped, and the line without a slash is
		// recorded as bad and ignored; t.glob/a replaces the file's a=1.
		File global = write("global.txt", "# global values", "", "t.glob/g=global", "t.glob/a=replaced", "no separator");
		System.setProperty("com.zalnoren.mbs.osgi.cm.config.global", global.getAbsolutePath());
		write("common/t.glob.properties", "a=1", "b=2");
		start();

		assertEquals("global", properties("t.glob").get("g"));
		assertEquals("replaced", properties("t.glob").get("a"));
		assertEquals("2", properties("t.glob").get("b"));
	}
}
