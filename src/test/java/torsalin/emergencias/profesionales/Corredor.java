package torsalin.emergencias.profesionales;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with the replacement server (package servidor, plain JDK code) kept out of
 * the Android sandbox, so one server with one state serves every test of the JVM.
 */
public class Corredor extends RobolectricTestRunner {

    public Corredor(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("servidor.").build();
    }
}
