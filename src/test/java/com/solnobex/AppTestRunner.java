/*
 * Adjusts the Robolectric runner around each test. One stub backend starts when the class loads,
 * and class-loader rules keep its package out of the sandbox. Each test begins by nulling the
 * listed static fields in the sandbox's copies of those classes, then replaces and initialises the
 * request manager once Robolectric's setup has run. After the test it polls the executor count
 * before handing teardown back. Three empty shadows take the place of Robolectric's own for
 * TabHost, TabSpec and AbsSpinner.
 */
package com.solnobex;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;

import com.solnobex.stubs.BackendServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the app under Robolectric the way this machine hosts it: the backend replacement on
 * 127.0.0.1 (one per JVM, shared with the sandboxes), the setting pointing the app at it, and the
 * real TabHost and spinners instead of Robolectric's shadows of them.
 */
public class AppTestRunner extends RobolectricTestRunner {
	/**
	 * It starts when the runner class initialises, before any sandbox exists. A bind failure is
	 * rethrown unchecked, so the class fails to initialise and no test runs.
	 */
	public static final BackendServer SERVER = startServer();

	private static BackendServer startServer() {
		try {
			// Port 0 takes any free port; the real one is read back for the property.
			BackendServer server = BackendServer.start(0);
			// System properties belong to the whole JVM, so code loaded in every sandbox sees this
			// address.
			System.setProperty("pref_local_server", "127.0.0.1:" + server.getPort());
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The server and the runner stay in the JVM's class loader, so tests see the one server.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.solnobex.stubs").doNotAcquirePackage("com.google.gson")
				.doNotAcquireClass(AppTestRunner.class).build();
	}

	/** The app's singletons, which a new process starts without; Robolectric keeps statics between tests. */
	private static final String[][] SINGLETONS = {
			{ "com.cybemex.common.Configuration", "instance" },
			{ "com.cybemex.common.util.ApkUpdater", "sInstance" },
			{ "com.cybemex.common.util.ContinuousLocationMonitor", "sInstance" },
			{ "com.cybemex.common.util.http.ServerRequest", "sSafeHttpClient" },
			{ "com.cybemex.common.util.http.ServerRequest", "sUnsafeHttpClient" },
			{ "com.cybemex.common.util.LocationGetter", "sPref" } };

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		// The sandbox loader holds its own copies of the app's classes; clearing the fields
		// through this runner's loader would not touch the classes the test uses.
		ClassLoader loader = sandbox.getRobolectricClassLoader();
		for (String[] singleton : SINGLETONS) {
			// Clearing comes before Robolectric's setup, so anything built while the application
			// starts finds these fields null.
			clear(loader, singleton[0], singleton[1]);
		}
		super.beforeTest(sandbox, method, bootstrappedMethod);
		// A new request manager, started once the app is up: work left over from an earlier test
		// stays with the old one.
		clear(loader, "com.cybemex.common.sync.APIRequestManager", "sInstance").getMethod("init").invoke(null);
	}

	/**
	 * Loads the class in the given loader and sets the named static field to null even when it is
	 * private. It returns the class so a static method can be called on it next; a missing class
	 * or field throws.
	 */
	private static Class<?> clear(ClassLoader loader, String className, String fieldName) throws Exception {
		Class<?> c = loader.loadClass(className);
		Field field = c.getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(null, null);
		return c;
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		// Requests still running would otherwise finish into the next test's app (up to 10 s).
		try {
			// The bootstrapped method's class was loaded by the sandbox, so its loader finds the
			// same request manager the test used.
			Method count = bootstrappedMethod.getDeclaringClass().getClassLoader()
					.loadClass("com.cybemex.common.sync.APIRequestManager").getMethod("getExecutorCount");
			// At most 100 polls 100 ms apart; after that, teardown goes ahead even with executors
			// still counted. A reflection failure becomes an unchecked exception.
			for (int i = 0; i < 100 && (Integer) count.invoke(null) > 0; i++) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.afterTest(method, bootstrappedMethod);
	}

	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		// Returned for every test method, these replace the default shadows of those classes.
		// Being empty, they add no behaviour of their own, so the framework code runs.
		return new Class<?>[] { RealTabHost.class, RealTabSpec.class, RealAbsSpinner.class };
	}

	/** Lets the real TabHost run (Robolectric's shadow keeps tabs off the TabWidget). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Empty like RealTabHost, so TabSpec's own methods run alongside the unshadowed TabHost.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Lets a spinner tell its listener of a selection as a device does: later, and only of a change. */
	@Implements(AbsSpinner.class)
	public static class RealAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
	}
}
