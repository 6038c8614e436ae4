/*
 * Changes Robolectric's class-loading setup per test. createClassLoaderConfig copies the default
 * configuration field by field through its Builder into an anonymous InstrumentationConfiguration.
 * That subclass widens shouldAcquire and replaces value equality with identity.
 */
package host;

import java.util.ArrayList;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads javax.* classes in its sandbox, but this project's J2ME port lives in
 * javax.microedition and javax.wireless and must run against the sandbox's Android classes, as an
 * app class does on a phone. This runner has the sandbox load those packages too (except
 * javax.microedition.khronos, which is Android's own).
 */
public class PortRunner extends RobolectricTestRunner {
	public PortRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(
				super.createClassLoaderConfig(method));
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
				new ArrayList<String>(b.instrumentedPackages), b.instrumentedClasses, b.classesToNotAcquire,
				b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
				b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				// && binds tighter than ||, so the khronos exclusion applies only to
				// javax.microedition. Every javax.wireless class is acquired.
				if (name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos.")
						|| name.startsWith("javax.wireless.")) {
					return true;
				}
				return super.shouldAcquire(name);
			}

			// Each test gets a sandbox of its own, so that it starts with fresh statics, as an app
			// process does.
			@Override
			public boolean equals(Object o) {
				return o == this;
			}

			@Override
			public int hashCode() {
				// Identity hashing agrees with the identity equals, so a hash-keyed cache never
				// matches this configuration to another one.
				return System.identityHashCode(this);
			}
		};
	}
}
