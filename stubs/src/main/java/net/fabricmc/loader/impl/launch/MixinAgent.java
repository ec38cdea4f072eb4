// Stand-in for Fabric Loader's mixin bootstrap (as a Java agent): not the real code.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The Java agent named in the stand-in jar's manifest (Premain-Class). It boots sponge-mixin with
 * StandInMixinService, adds the mixin configs every fabric.mod.json on the classpath lists, moves
 * the mixin phase to DEFAULT and hands every class loaded afterwards to the mixin transformer.
 */
public final class MixinAgent {
    private static volatile IMixinTransformer transformer;
    private static final List<Throwable> FAILURES = new CopyOnWriteArrayList<>();
    private static final List<String> APPLIED = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);

    /** Packages never handed to the transformer: the JDK, the libraries and the loader itself. */
    private static final String[] SKIPPED = {
            "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/",
            "com/google/", "org/slf4j/", "it/unimi/", "io/netty/", "org/joml/", "org/jetbrains/",
            "org/intellij/", "org/apache/", "org/junit/", "junit/", "org/opentest4j/", "org/apiguardian/",
            "net/fabricmc/loader/impl/"
    };

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        for (FabricLoaderImpl.ModMetadata mod : FabricLoaderImpl.INSTANCE.getMods()) {
            for (String config : mod.mixinConfigs()) Mixins.addConfiguration(config);
        }
        StandInPlatformAgent.gotoPhase(MixinEnvironment.Phase.INIT);
        StandInPlatformAgent.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        transformer = StandInMixinService.createTransformer();
        instrumentation.addTransformer(new Transformer());
    }

    /** True once the agent has booted mixin and is transforming classes. */
    public static boolean isActive() {
        return transformer != null;
    }

    /** Errors the transformer raised while loading classes (a class that failed loads unchanged). */
    public static List<Throwable> failures() {
        return List.copyOf(FAILURES);
    }

    /** The classes the transformer changed, in load order. */
    public static List<String> applied() {
        return List.copyOf(APPLIED);
    }

    private static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                ProtectionDomain protectionDomain, byte[] bytes) {
            if (loader == null || className == null || redefined != null || TRANSFORMING.get()) return null;
            for (String prefix : SKIPPED) {
                if (className.startsWith(prefix)) return null;
            }
            String name = className.replace('/', '.');
            StandInMixinService.classLoading(name);
            TRANSFORMING.set(true);
            try {
                byte[] result = transformer.transformClassBytes(name, name, bytes);
                if (result == bytes) return null;
                APPLIED.add(name);
                return result;
            } catch (Throwable error) {
                FAILURES.add(error);
                System.err.println("[mixin agent] transforming " + name + " failed: " + error);
                error.printStackTrace();
                return null;
            } finally {
                TRANSFORMING.set(false);
            }
        }
    }
}
