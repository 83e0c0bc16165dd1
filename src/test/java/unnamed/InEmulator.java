package unnamed;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.FixedValue;
import net.bytebuddy.utility.JavaModule;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

import static net.bytebuddy.matcher.ElementMatchers.named;

/**
 * Runs a test class inside MicroEmulator's MIDlet class loader (the one that loads the game and redirects its
 * "".getClass().getResourceAsStream reads), with the game started behind its licence check: this test code makes
 * checkKey0/1/2Match answer false and sets unlocked to 1 where the splash would decode /_bb, then the real KApp
 * starts, its splash runs out and hands over to the Engine.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    private static ClassLoader midletLoader;

    public InEmulator(Class klass) throws Exception {
        super(start().loadClass(klass.getName()));
    }

    public static class Unlock {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        static boolean enter(@Advice.FieldValue(value = "unlocked", readOnly = false) int unlocked) {
            unlocked = 1;
            return true;
        }
    }

    private static synchronized ClassLoader start() throws Exception {
        if (midletLoader != null) {
            return midletLoader;
        }
        Instrumentation inst = ByteBuddyAgent.install();
        new AgentBuilder.Default().with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly())
                .with(AgentBuilder.LocationStrategy.ForClassLoader.STRONG.withFallbackTo(ClassFileLocator.ForClassLoader
                        .ofSystemLoader())).type(named("unnamed.GameMenuCanvas")).transform(new AgentBuilder.Transformer() {
            public DynamicType.Builder transform(DynamicType.Builder builder, TypeDescription type, ClassLoader loader,
                    JavaModule module, ProtectionDomain domain) {
                return builder.method(named("checkKey0Match").or(named("checkKey1Match")).or(named("checkKey2Match")))
                        .intercept(FixedValue.value(false)).visit(Advice.to(Unlock.class).on(named("loadSplash")));
            }
        }).installOn(inst);
        String testClasses = new File(InEmulator.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getPath();
        Headless.main(new String[] {System.getProperty("lm2.verbose") == null ? "--quiet" : "--headless", "--appclasspath", testClasses, "--rms", "memory", "--resizableDevice", "176", "220", "RenroNex.KApp"});
        midletLoader = MIDletResourceLoader.classLoader;
        // the tests load beside the game; JUnit stays with the parent loader so its annotations are the runner's
        Field names = MIDletClassLoader.class.getDeclaredField("noPreporcessingNames");
        names.setAccessible(true);
        Set parentNames = new HashSet() {
            public boolean contains(Object name) {
                String s = (String) name;
                return s.startsWith("org.junit.") || s.startsWith("junit.") || s.startsWith("org.hamcrest.")
                        || s.startsWith("jdk.") || s.startsWith("sun.") || super.contains(name);
            }
        };
        parentNames.addAll((Set) names.get(midletLoader));
        names.set(midletLoader, parentNames);
        midletLoader.loadClass("unnamed.Play").getMethod("started").invoke(null);
        return midletLoader;
    }
}
