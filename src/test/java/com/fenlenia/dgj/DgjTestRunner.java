package com.fenlenia.dgj;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for this app's tests. Apache HttpClient comes from its own jar: android-all holds a few old
 * org.apache.http classes that would shadow it. The backend replacement and its XMPP server run outside the
 * sandbox, once per JVM.
 */
public class DgjTestRunner extends RobolectricTestRunner {

	public DgjTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").doNotAcquirePackage("backend")
				.doNotAcquirePackage("org.apache.vysper").doNotAcquirePackage("org.apache.mina").build();
	}
}
