package com.calrador.talkjockey;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric runner that leaves org.apache.http to the httpclient jar (android-all's old copies
 * of that package break https calls), and keeps one copy of the backend stand-in for the JVM.
 * Each test's application starts without the database helper of the one before.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquirePackage("com.calrador.talkjockey.backend")
				.build();
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		// The helper is looked up through the sandbox's class loader, whose copy the app uses. Its
		// singleton is cleared before super.beforeTest starts the application, so each test's app
		// opens a new helper.
		Field helper = bootstrappedMethod.getDeclaringClass().getClassLoader()
				.loadClass("com.calrador.talkjockey.TalkJockeyDBHelper").getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
