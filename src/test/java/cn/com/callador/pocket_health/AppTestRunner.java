package cn.com.callador.pocket_health;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner of every test: the JNI wrapper classes stay outside the sandbox class loaders,
 * so each native stand-in library (stubs/native) is loaded once per JVM however many sandboxes run.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("cn.com.callador.pocket_health.mobi.signal.jni")
				.doNotAcquirePackage("cn.com.callador.pocket_health.mobi.metric.jni")
				.build();
	}
}
