/*
 * Overrides two hooks of Robolectric's runner: the class-loader setup for each test method and the
 * cleanup after each test.
 */
package com.fenlenia.dgj;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for this app's tests. Apache HttpClient comes from its own jar: android-all holds a few old
 * org.apache.http classes that would shadow it. The backend replacement and its XMPP server run outside the
 * sandbox, once per JVM. After each test the home screens' banner threads end: a test leaves its screens
 * resumed, and their threads would otherwise post to the main looper while the next test sets up.
 */
public class DgjTestRunner extends RobolectricTestRunner {

	public DgjTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Packages that are not acquired load through the ordinary class loader, so the backend,
		// its HTTP, XMPP and networking libraries are the same classes across all tests rather
		// than sandbox copies.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").doNotAcquirePackage("backend")
				.doNotAcquirePackage("org.apache.vysper").doNotAcquirePackage("org.apache.mina").build();
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The match is on the class name string because the thread's class comes from the
			// sandbox loader and cannot be named directly here.
			if (t.getClass().getName().equals("com.fenlenia.dgj.fragment.HomeFragment$ViewPagerTask")) {
				try {
					Field exit = t.getClass().getField("exit");
					exit.setAccessible(true);
					exit.setBoolean(t, true);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				// The interrupt wakes a thread that is sleeping or waiting, so it notices exit
				// without waiting out its delay.
				t.interrupt();
			}
		}
		// Robolectric's own cleanup runs only after the banner threads have been told to stop.
		super.afterTest(method, bootstrappedMethod);
	}
}
