// Stand-in for SpongePowered Mixin: the class file transformer that applies the registered mixins to their targets.
package org.spongepowered.asm.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Keeps the mixins (as ASM trees, read from their class files without loading them) by target class, and applies
 * them, lowest priority first, when a target class loads. A mixin that fails is reported on stderr and left out.
 * A mixin interface with static {@code @Accessor}/{@code @Invoker} methods is transformed too when it loads, so that
 * those methods call the target.
 */
final class MixinTransformer implements ClassFileTransformer {

    private record Registered(ClassNode mixin, int priority) {}

    private final Map<String, List<Registered>> byTarget = new HashMap<>();
    /** Mixin interfaces with static accessors or invokers, and the class those call. */
    private final Map<String, String> staticAccessors = new HashMap<>();

    /** Registers a mixin by its class bytes; called before the transformer is installed. */
    void addMixin(byte[] bytes) {
        ClassNode mixin = read(bytes);
        AnnotationNode annotation = MixinApplier.annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, MixinApplier.MIXIN);
        if (annotation == null) {
            System.err.println("[Mixin] " + mixin.name + " has no @Mixin annotation");
            return;
        }
        List<String> targets = new ArrayList<>();
        for (Object type : MixinApplier.list(MixinApplier.value(annotation, "value")))
            targets.add(((Type) type).getInternalName());
        for (Object name : MixinApplier.list(MixinApplier.value(annotation, "targets")))
            targets.add(((String) name).replace('.', '/'));
        int priority = MixinApplier.value(annotation, "priority") instanceof Integer p ? p : 1000;

        for (String target : targets) {
            List<Registered> mixins = byTarget.computeIfAbsent(target, k -> new ArrayList<>());
            mixins.add(new Registered(mixin, priority));
            mixins.sort(Comparator.comparingInt(Registered::priority));
        }
        if (!targets.isEmpty() && (mixin.access & Opcodes.ACC_INTERFACE) != 0) {
            for (MethodNode method : mixin.methods)
                if (MixinApplier.isStaticAccessor(method)) staticAccessors.put(mixin.name, targets.getFirst());
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (className == null) return null;
        List<Registered> mixins = byTarget.get(className);
        String accessorTarget = staticAccessors.get(className);
        if (mixins == null && accessorTarget == null) return null;

        byte[] result = bytes;
        if (accessorTarget != null) {
            try {
                ClassNode node = read(result);
                MixinApplier.redirectStaticAccessors(node, accessorTarget);
                result = write(node, loader);
            } catch (RuntimeException | LinkageError e) {
                System.err.println("[Mixin] Could not rewrite the static accessors of " + className + ": " + describe(e));
            }
        }
        // Each mixin is applied to a fresh tree of the result so far, so one that fails leaves no trace.
        for (Registered registered : mixins == null ? List.<Registered>of() : mixins) {
            try {
                ClassNode node = read(result);
                new MixinApplier(registered.mixin(), node).apply();
                result = write(node, loader);
            } catch (RuntimeException | LinkageError e) {
                System.err.println("[Mixin] Could not apply " + registered.mixin().name + " to " + className + ": " + describe(e));
            }
        }
        return result == bytes ? null : result;
    }

    private static String describe(Throwable e) {
        return e instanceof IllegalStateException && e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
        return node;
    }

    private static byte[] write(ClassNode node, ClassLoader loader) {
        ClassWriter writer = new FrameWriter(loader);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Computes frames, finding common superclasses from the class files the loader has as resources, so that
     * nothing is loaded while a class is being transformed. Interfaces and unknown classes count as Object.
     */
    private static final class FrameWriter extends ClassWriter {

        private final ClassLoader loader;
        private final Map<String, String> superNames = new HashMap<>();

        FrameWriter(ClassLoader loader) {
            super(COMPUTE_FRAMES);
            this.loader = loader;
        }

        /**
         * Unlike ASM's default, which loads both classes with Class.forName and throws
         * TypeNotPresentException for one it can't find, this walks superclasses from class files
         * and falls back to Object.
         */
        @Override
        protected String getCommonSuperClass(String first, String second) {
            List<String> supers = new ArrayList<>();
            for (String type = first; type != null; type = superName(type)) supers.add(type);
            for (String type = second; type != null; type = superName(type))
                if (supers.contains(type)) return type;
            return "java/lang/Object";
        }

        /** The superclass of a class, or null for Object, interfaces and classes that can't be found. */
        private String superName(String type) {
            String name = superNames.computeIfAbsent(type, this::readSuperName);
            return name.isEmpty() ? null : name;
        }

        private String readSuperName(String type) {
            if (type.equals("java/lang/Object")) return "";
            String resource = type + ".class";
            try (InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource)) {
                if (in == null) return "";
                ClassReader reader = new ClassReader(in);
                return (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0 || reader.getSuperName() == null ? "" : reader.getSuperName();
            } catch (IOException | RuntimeException e) {
                return "";
            }
        }
    }
}
