/*
 * Builds a RobolectricTestRunner whose class loader also acquires javax.microedition classes, by
 * copying every setting of the default configuration into a new one that overrides shouldAcquire.
 */
package unnamed;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric loads every javax.* class outside its sandbox, so the javax.microedition stand-ins
 * would see another copy of ActivityHolder with no activity. This runner loads them in the sandbox
 * with the app's own classes.
 */
public class GameTestRunner extends RobolectricTestRunner {
   public GameTestRunner(Class<?> testClass) throws InitializationError {
      super(testClass);
   }

   @Override
   protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
      InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
      // The builder's fields are passed on unchanged, so only the acquire rule differs from
      // Robolectric's own configuration.
      return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
            b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
            b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
         @Override
         public boolean shouldAcquire(String name) {
            // Every other name still follows Robolectric's own decision.
            return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
         }
      };
   }
}
