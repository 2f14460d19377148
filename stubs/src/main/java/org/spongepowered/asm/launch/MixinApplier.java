// Stand-in for SpongePowered Mixin: applies one mixin class or accessor interface to one target class tree, with ASM.
package org.spongepowered.asm.launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Applies a mixin to a target class tree; throws {@link IllegalStateException} when it can't.
 * <p>
 * A mixin interface adds itself to the target, with a generated method for each {@code @Accessor} and
 * {@code @Invoker}. A mixin class adds its interfaces, its fields (with their initializers) and methods except the
 * {@code @Shadow} ones, and injects its handlers ({@code @Inject}, {@code @ModifyVariable}, {@code @WrapOperation}),
 * which are copied under the name {@code mixin$<Mixin>$<handler>}. References to the mixin class in copied code are
 * made references to the target.
 * <p>
 * The mixin's own tree is shared between threads and only ever read.
 */
final class MixinApplier implements Opcodes {

    static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String MODIFY_VARIABLE = "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;";
    private static final String WRAP_OPERATION = "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;";
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CALLBACK_INFO_RETURNABLE = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
    private static final String OPERATION = "com/llamalad7/mixinextras/injector/wrapoperation/Operation";
    private static final String OPERATION_CALL = "([Ljava/lang/Object;)Ljava/lang/Object;";
    private static final Handle LAMBDA_METAFACTORY = new Handle(H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory",
            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;"
                    + "Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", false);

    private final ClassNode mixin;
    private final ClassNode target;
    /** Prefix of the names of copied handlers and generated methods: {@code mixin$<Mixin>$}. */
    private final String prefix;
    /** New names of copied mixin methods, by their name + descriptor in the mixin. */
    private final Map<String, String> renames = new HashMap<>();
    /** Generated {@code @WrapOperation} bridges, by handler and wrapped call. */
    private final Map<String, String> bridges = new HashMap<>();

    MixinApplier(ClassNode mixin, ClassNode target) {
        this.mixin = mixin;
        this.target = target;
        this.prefix = "mixin$" + mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + "$";
    }

    void apply() {
        if ((target.access & ACC_INTERFACE) != 0) throw new IllegalStateException("mixins into interfaces are not supported");
        if ((mixin.access & ACC_INTERFACE) != 0) {
            addInterface(mixin.name);
            for (MethodNode method : mixin.methods) {
                AnnotationNode accessor = annotation(method, ACCESSOR);
                AnnotationNode invoker = annotation(method, INVOKER);
                // The target name comes only from the annotation's value; Mixin infers it from a
                // get, set, is, call or invoke prefix when value is left out, but here a missing
                // value finds no field or method and throws.
                if (accessor != null) addAccessor(method, (String) value(accessor, "value"));
                else if (invoker != null) addInvoker(method, (String) value(invoker, "value"));
            }
            return;
        }
        mixin.interfaces.forEach(this::addInterface);

        List<MethodNode> originals = new ArrayList<>();
        for (MethodNode method : mixin.methods) {
            if (method.name.startsWith("<") || (method.access & ACC_ABSTRACT) != 0 || annotation(method, SHADOW) != null) continue;
            originals.add(method);
            // Handlers of other injectors, such as @Redirect, @ModifyArg and @ModifyConstant,
            // which Mixin injects, are only copied here as plain methods under their own names and
            // are never called.
            if (isHandler(method) || method.name.startsWith("lambda$"))
                renames.put(method.name + method.desc, prefix + method.name);
        }
        addFields();

        List<MethodNode> copies = new ArrayList<>();
        for (MethodNode method : originals) copies.add(copyMethod(method));
        // Inject into the target's own methods first, then add the copies.
        for (int i = 0; i < originals.size(); i++) {
            MethodNode original = originals.get(i);
            AnnotationNode annotation;
            if ((annotation = annotation(original, INJECT)) != null) inject(copies.get(i), annotation);
            else if ((annotation = annotation(original, MODIFY_VARIABLE)) != null) modifyVariable(copies.get(i), annotation);
            else if ((annotation = annotation(original, WRAP_OPERATION)) != null) wrapOperation(copies.get(i), annotation);
        }
        copies.forEach(this::addMethod);
    }

    // ---- Members ----

    private void addInterface(String name) {
        if (!target.interfaces.contains(name)) target.interfaces.add(name);
    }

    /** Adds or replaces a method of the target. */
    private void addMethod(MethodNode method) {
        target.methods.removeIf(m -> m.name.equals(method.name) && m.desc.equals(method.desc));
        target.methods.add(method);
    }

    /** Copies the mixin's fields other than shadows, and moves their initializers into the target's constructors and static initializer. */
    private void addFields() {
        for (FieldNode field : mixin.fields) {
            if (annotation(field.visibleAnnotations, field.invisibleAnnotations, SHADOW) != null) continue;
            if (field(target, field.name) != null) throw new IllegalStateException("field " + field.name + " already exists in the target");
            target.fields.add(new FieldNode(field.access, field.name, remapDesc(field.desc), field.signature, field.value));
        }
        MethodNode init = method(mixin, "<init>", null);
        AbstractInsnNode initSuper = init == null ? null : superCall(init);
        if (initSuper != null && hasCode(initSuper.getNext())) {
            for (MethodNode constructor : target.methods) {
                if (!constructor.name.equals("<init>")) continue;
                AbstractInsnNode call = superCall(constructor);
                // A constructor that delegates to this(...) gets the fields initialized by the one it calls.
                if (call != null && !((MethodInsnNode) call).owner.equals(target.name))
                    constructor.instructions.insert(call, inline(init, initSuper.getNext(), 1, constructor));
            }
        }
        MethodNode clinit = method(mixin, "<clinit>", "()V");
        if (clinit != null && hasCode(clinit.instructions.getFirst())) {
            MethodNode targetClinit = method(target, "<clinit>", "()V");
            if (targetClinit == null) {
                targetClinit = new MethodNode(ACC_STATIC, "<clinit>", "()V", null, null);
                targetClinit.instructions.add(new InsnNode(RETURN));
                target.methods.add(targetClinit);
            }
            List<AbstractInsnNode> returns = returns(targetClinit);
            targetClinit.instructions.insertBefore(returns.getLast(), inline(clinit, clinit.instructions.getFirst(), 0, targetClinit));
        }
    }

    private void addAccessor(MethodNode accessor, String name) {
        FieldNode field = field(target, name);
        if (field == null) throw new IllegalStateException("no field " + name + " for @Accessor " + accessor.name);
        boolean isStatic = (accessor.access & ACC_STATIC) != 0;
        if (isStatic != ((field.access & ACC_STATIC) != 0)) throw new IllegalStateException("@Accessor " + accessor.name + " and field " + name + " differ in being static");
        Type[] args = Type.getArgumentTypes(accessor.desc);
        Type returned = Type.getReturnType(accessor.desc);
        boolean setter = returned.getSort() == Type.VOID;
        Type type = setter && args.length == 1 ? args[0] : returned;
        if (args.length != (setter ? 1 : 0) || !type.getDescriptor().equals(field.desc))
            throw new IllegalStateException("@Accessor " + accessor.name + accessor.desc + " does not fit field " + name + " " + field.desc);

        MethodNode method = new MethodNode(ACC_PUBLIC | (isStatic ? ACC_STATIC : 0), accessor.name, accessor.desc, null, null);
        InsnList code = method.instructions;
        if (!isStatic) code.add(new VarInsnNode(ALOAD, 0));
        if (setter) {
            code.add(new VarInsnNode(type.getOpcode(ILOAD), isStatic ? 0 : 1));
            code.add(new FieldInsnNode(isStatic ? PUTSTATIC : PUTFIELD, target.name, name, field.desc));
            code.add(new InsnNode(RETURN));
            // The field loses its final flag whenever a setter is generated; Mixin allows a setter
            // on a final field only when the accessor also carries @Mutable.
            field.access &= ~ACC_FINAL;
        } else {
            code.add(new FieldInsnNode(isStatic ? GETSTATIC : GETFIELD, target.name, name, field.desc));
            code.add(new InsnNode(type.getOpcode(IRETURN)));
        }
        addMethod(method);
    }

    private void addInvoker(MethodNode invoker, String name) {
        // A constructor invoker, which Mixin accepts as @Invoker("<init>") on a static factory,
        // throws here: the factory's descriptor returns the target type, so no constructor matches
        // it.
        MethodNode invoked = method(target, name, invoker.desc);
        if (invoked == null) throw new IllegalStateException("no method " + name + invoker.desc + " for @Invoker " + invoker.name);
        boolean isStatic = (invoker.access & ACC_STATIC) != 0;
        if (isStatic != ((invoked.access & ACC_STATIC) != 0)) throw new IllegalStateException("@Invoker " + invoker.name + " and method " + name + " differ in being static");

        MethodNode method = new MethodNode(ACC_PUBLIC | (isStatic ? ACC_STATIC : 0), invoker.name, invoker.desc, null, null);
        InsnList code = method.instructions;
        if (!isStatic) code.add(new VarInsnNode(ALOAD, 0));
        loadArgs(code, invoker.desc, isStatic ? 0 : 1);
        code.add(call(invoked));
        code.add(new InsnNode(Type.getReturnType(invoker.desc).getOpcode(IRETURN)));
        addMethod(method);
    }

    static boolean isStaticAccessor(MethodNode method) {
        return (method.access & ACC_STATIC) != 0 && (annotation(method, ACCESSOR) != null || annotation(method, INVOKER) != null);
    }

    /** Makes the static accessors and invokers of a mixin interface call the same-named methods generated in the target. */
    static void redirectStaticAccessors(ClassNode mixinInterface, String target) {
        for (MethodNode method : mixinInterface.methods) {
            if (!isStaticAccessor(method)) continue;
            method.instructions.clear();
            method.tryCatchBlocks.clear();
            method.localVariables = null;
            loadArgs(method.instructions, method.desc, 0);
            method.instructions.add(new MethodInsnNode(INVOKESTATIC, target, method.name, method.desc, false));
            method.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(IRETURN)));
        }
    }

    // ---- Injectors ----

    private static boolean isHandler(MethodNode method) {
        return annotation(method, INJECT) != null || annotation(method, MODIFY_VARIABLE) != null || annotation(method, WRAP_OPERATION) != null;
    }

    /** {@code @Inject}: calls the handler at HEAD, TAIL (the last return) or RETURN (every return). */
    private void inject(MethodNode handler, AnnotationNode annotation) {
        List<String> methods = strings(value(annotation, "method"));
        // Only the first @At is read, and only HEAD, TAIL and RETURN are handled; Mixin also
        // offers points such as INVOKE and FIELD.
        String at = (String) value((AnnotationNode) list(value(annotation, "at")).getFirst(), "value");
        boolean cancellable = Boolean.TRUE.equals(value(annotation, "cancellable"));
        // An absent require counts as required here, and the same holds for @WrapOperation below;
        // Mixin falls back to the config's injectors.defaultRequire instead.
        boolean required = !Integer.valueOf(0).equals(value(annotation, "require"));

        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        String info = handlerArgs.length == 0 ? "" : handlerArgs[handlerArgs.length - 1].getInternalName();
        // Handlers that capture locals after the CallbackInfo, which Mixin allows, are rejected
        // here because the CallbackInfo must come last.
        if (!info.equals(CALLBACK_INFO) && !info.equals(CALLBACK_INFO_RETURNABLE))
            throw new IllegalStateException("@Inject handler " + handler.name + " must take a CallbackInfo last");
        boolean returnable = info.equals(CALLBACK_INFO_RETURNABLE);
        Type[] wanted = Arrays.copyOf(handlerArgs, handlerArgs.length - 1);

        List<MethodNode> found = targetMethods(methods, method ->
                (Type.getReturnType(method.desc).getSort() != Type.VOID) == returnable
                        && (wanted.length == 0 || Arrays.equals(Type.getArgumentTypes(method.desc), wanted)));
        if (found.isEmpty() && required)
            throw new IllegalStateException("no method " + methods + " fits @Inject handler " + handler.name + handler.desc);
        for (MethodNode method : found) {
            checkStatic(method, handler);
            List<AbstractInsnNode> points = switch (at) {
                case "HEAD" -> Arrays.asList((AbstractInsnNode) null);
                case "TAIL" -> List.of(returns(method).getLast());
                case "RETURN" -> returns(method);
                default -> throw new IllegalStateException("@At(\"" + at + "\") is not supported by @Inject");
            };
            for (AbstractInsnNode point : points) {
                InsnList code = callback(method, handler, point != null, cancellable, wanted.length > 0);
                if (point == null) insertAtHead(method, code);
                else method.instructions.insertBefore(point, code);
            }
        }
    }

    /** The code that makes the CallbackInfo, calls the handler and handles cancelling and return values. */
    private InsnList callback(MethodNode method, MethodNode handler, boolean atReturn, boolean cancellable, boolean passArgs) {
        Type returned = Type.getReturnType(method.desc);
        boolean returnable = returned.getSort() != Type.VOID;
        String infoType = returnable ? CALLBACK_INFO_RETURNABLE : CALLBACK_INFO;
        InsnList code = new InsnList();

        int value = -1;
        if (returnable && atReturn) {
            value = newLocal(method, returned.getSize());
            code.add(new VarInsnNode(returned.getOpcode(ISTORE), value));
        }
        code.add(new TypeInsnNode(NEW, infoType));
        code.add(new InsnNode(DUP));
        code.add(new LdcInsnNode(method.name));
        code.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
        if (value >= 0) {
            code.add(new VarInsnNode(returned.getOpcode(ILOAD), value));
            box(code, returned);
            code.add(new MethodInsnNode(INVOKESPECIAL, infoType, "<init>", "(Ljava/lang/String;ZLjava/lang/Object;)V", false));
        } else {
            code.add(new MethodInsnNode(INVOKESPECIAL, infoType, "<init>", "(Ljava/lang/String;Z)V", false));
        }
        int info = newLocal(method, 1);
        code.add(new VarInsnNode(ASTORE, info));

        if ((handler.access & ACC_STATIC) == 0) code.add(new VarInsnNode(ALOAD, 0));
        if (passArgs) loadArgs(code, method.desc, (method.access & ACC_STATIC) != 0 ? 0 : 1);
        code.add(new VarInsnNode(ALOAD, info));
        code.add(call(handler));

        if (value >= 0) {
            // The value the method returns is now the CallbackInfoReturnable's, which the handler may have set.
            returnValue(code, info, returned);
        } else if (cancellable) {
            LabelNode go = new LabelNode();
            code.add(new VarInsnNode(ALOAD, info));
            code.add(new MethodInsnNode(INVOKEVIRTUAL, infoType, "isCancelled", "()Z", false));
            code.add(new JumpInsnNode(IFEQ, go));
            if (returnable) returnValue(code, info, returned);
            code.add(new InsnNode(returnable ? returned.getOpcode(IRETURN) : RETURN));
            code.add(go);
        }
        return code;
    }

    /** {@code @ModifyVariable(at = @At("HEAD"), argsOnly = true)}: the argument of the handler's type is replaced by its result. */
    private void modifyVariable(MethodNode handler, AnnotationNode annotation) {
        List<String> methods = strings(value(annotation, "method"));
        Object at = value((AnnotationNode) list(value(annotation, "at")).getFirst(), "value");
        // Only HEAD with argsOnly is accepted, and ordinal, index and name are ignored; Mixin can
        // also modify locals at other injection points.
        if (!"HEAD".equals(at) || !Boolean.TRUE.equals(value(annotation, "argsOnly")))
            throw new IllegalStateException("@ModifyVariable " + handler.name + ": only at = @At(\"HEAD\") with argsOnly = true is supported");
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        if (handlerArgs.length == 0 || !handlerArgs[0].equals(Type.getReturnType(handler.desc)))
            throw new IllegalStateException("@ModifyVariable handler " + handler.name + " must take and return the variable's type");
        Type type = handlerArgs[0];
        Type[] rest = Arrays.copyOfRange(handlerArgs, 1, handlerArgs.length);

        List<MethodNode> found = targetMethods(methods, method -> {
            Type[] args = Type.getArgumentTypes(method.desc);
            return Arrays.stream(args).filter(type::equals).count() == 1 && (rest.length == 0 || Arrays.equals(args, rest));
        });
        if (found.isEmpty())
            throw new IllegalStateException("no method " + methods + " has exactly one argument that fits @ModifyVariable handler " + handler.name + handler.desc);
        for (MethodNode method : found) {
            checkStatic(method, handler);
            boolean isStatic = (method.access & ACC_STATIC) != 0;
            int slot = isStatic ? 0 : 1;
            for (Type arg : Type.getArgumentTypes(method.desc)) {
                if (arg.equals(type)) break;
                slot += arg.getSize();
            }
            InsnList code = new InsnList();
            if (!isStatic) code.add(new VarInsnNode(ALOAD, 0));
            code.add(new VarInsnNode(type.getOpcode(ILOAD), slot));
            if (rest.length > 0) loadArgs(code, method.desc, isStatic ? 0 : 1);
            code.add(call(handler));
            code.add(new VarInsnNode(type.getOpcode(ISTORE), slot));
            insertAtHead(method, code);
        }
    }

    /**
     * MixinExtras' {@code @WrapOperation} at {@code INVOKE}: each matching call is replaced by a call to a generated
     * static bridge, which calls the handler with the call's receiver and arguments and an {@code Operation} (a lambda
     * over a generated static method) that makes the original call.
     */
    private void wrapOperation(MethodNode handler, AnnotationNode annotation) {
        List<String> methods = strings(value(annotation, "method"));
        AnnotationNode at = (AnnotationNode) list(value(annotation, "at")).getFirst();
        String target = (String) value(at, "target");
        // Only method calls are wrapped here; MixinExtras can also wrap other operations, such as
        // field accesses.
        if (!"INVOKE".equals(value(at, "value")) || target == null)
            throw new IllegalStateException("@WrapOperation " + handler.name + ": only @At(value = \"INVOKE\", target = ...) is supported");
        int paren = target.indexOf('(');
        int semicolon = target.startsWith("L") ? target.indexOf(';') : -1;
        if (paren < 0) throw new IllegalStateException("@WrapOperation " + handler.name + ": target " + target + " has no descriptor");
        String owner = semicolon > 0 ? target.substring(1, semicolon) : null;
        String name = target.substring(semicolon + 1, paren);
        String desc = target.substring(paren);

        int wrapped = 0;
        for (MethodNode method : targetMethods(methods, m -> true)) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (!(insn instanceof MethodInsnNode call) || !call.name.equals(name) || !call.desc.equals(desc)
                        || (owner != null && !call.owner.equals(owner))) continue;
                checkStatic(method, handler);
                boolean handlerStatic = (handler.access & ACC_STATIC) != 0;
                InsnList code = new InsnList();
                if (!handlerStatic) code.add(new VarInsnNode(ALOAD, 0));
                code.add(new MethodInsnNode(INVOKESTATIC, this.target.name, bridge(handler, call), bridgeDesc(handler, call), false));
                method.instructions.insertBefore(call, code);
                method.instructions.remove(call);
                wrapped++;
            }
        }
        if (wrapped == 0 && !Integer.valueOf(0).equals(value(annotation, "require")))
            throw new IllegalStateException("no call to " + target + " in " + methods + " for @WrapOperation " + handler.name);
    }

    /** Receiver (for an instance call) and arguments of a call. */
    private static List<Type> callArgs(MethodInsnNode call) {
        List<Type> args = new ArrayList<>();
        if (call.getOpcode() != INVOKESTATIC) args.add(Type.getObjectType(call.owner));
        args.addAll(Arrays.asList(Type.getArgumentTypes(call.desc)));
        return args;
    }

    /** The bridge takes the call's receiver and arguments, then the target instance if the handler is not static. */
    private String bridgeDesc(MethodNode handler, MethodInsnNode call) {
        List<Type> args = callArgs(call);
        if ((handler.access & ACC_STATIC) == 0) args.add(Type.getObjectType(target.name));
        return Type.getMethodDescriptor(Type.getReturnType(call.desc), args.toArray(Type[]::new));
    }

    /** Generates (once per handler and call) the bridge and operation methods of a wrapped call; returns the bridge's name. */
    private String bridge(MethodNode handler, MethodInsnNode call) {
        String key = handler.name + handler.desc + " " + call.getOpcode() + call.owner + "." + call.name + call.desc;
        String existing = bridges.get(key);
        if (existing != null) return existing;

        List<Type> args = callArgs(call);
        Type returned = Type.getReturnType(call.desc);
        List<Type> handlerArgs = new ArrayList<>(args);
        handlerArgs.add(Type.getObjectType(OPERATION));
        // The handler must take exactly the call's receiver, the call's arguments and the
        // Operation; extra parameters, such as MixinExtras' @Local or @Share ones, are rejected
        // here.
        if (!handler.desc.equals(Type.getMethodDescriptor(returned, handlerArgs.toArray(Type[]::new))))
            throw new IllegalStateException("@WrapOperation handler " + handler.name + handler.desc + " does not fit " + call.owner + "." + call.name + call.desc);
        String name = prefix + "wrap" + bridges.size();

        // The operation: Object op(Object[] args) checks the count, unpacks the arguments and makes the call.
        MethodNode operation = new MethodNode(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, name + "$operation", OPERATION_CALL, null, null);
        InsnList code = operation.instructions;
        LabelNode counted = new LabelNode();
        code.add(new VarInsnNode(ALOAD, 0));
        code.add(new InsnNode(ARRAYLENGTH));
        code.add(new LdcInsnNode(args.size()));
        code.add(new JumpInsnNode(IF_ICMPEQ, counted));
        code.add(new TypeInsnNode(NEW, "java/lang/IllegalArgumentException"));
        code.add(new InsnNode(DUP));
        code.add(new LdcInsnNode("The operation " + call.name + call.desc + " takes " + args.size() + " arguments"));
        code.add(new MethodInsnNode(INVOKESPECIAL, "java/lang/IllegalArgumentException", "<init>", "(Ljava/lang/String;)V", false));
        code.add(new InsnNode(ATHROW));
        code.add(counted);
        for (int i = 0; i < args.size(); i++) {
            code.add(new VarInsnNode(ALOAD, 0));
            code.add(new LdcInsnNode(i));
            code.add(new InsnNode(AALOAD));
            unbox(code, args.get(i));
        }
        code.add(new MethodInsnNode(call.getOpcode(), call.owner, call.name, call.desc, call.itf));
        if (returned.getSort() == Type.VOID) code.add(new InsnNode(ACONST_NULL));
        else box(code, returned);
        code.add(new InsnNode(ARETURN));

        // The bridge: calls the handler with the arguments and the operation as a lambda.
        MethodNode bridge = new MethodNode(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, name, bridgeDesc(handler, call), null, null);
        code = bridge.instructions;
        String callDesc = Type.getMethodDescriptor(returned, args.toArray(Type[]::new));
        int self = 0; // the slot of the target instance, after the call's arguments
        for (Type arg : args) self += arg.getSize();
        if ((handler.access & ACC_STATIC) == 0) code.add(new VarInsnNode(ALOAD, self));
        loadArgs(code, callDesc, 0);
        code.add(new InvokeDynamicInsnNode("call", "()L" + OPERATION + ";", LAMBDA_METAFACTORY,
                Type.getMethodType(OPERATION_CALL), new Handle(H_INVOKESTATIC, target.name, operation.name, OPERATION_CALL, false),
                Type.getMethodType(OPERATION_CALL)));
        code.add(call(handler));
        code.add(new InsnNode(returned.getOpcode(IRETURN)));

        target.methods.add(operation);
        target.methods.add(bridge);
        bridges.put(key, name);
        return name;
    }

    // ---- Finding methods and places ----

    /**
     * The target's methods (with code) that a list of {@code method} values names and the handler {@code fits}:
     * by name (all overloads but compiler-made bridges) or by name and descriptor.
     */
    private List<MethodNode> targetMethods(List<String> specs, Predicate<MethodNode> fits) {
        List<MethodNode> found = new ArrayList<>();
        for (String spec : specs) {
            // A spec is a bare name or a name with a descriptor; Mixin's wildcards and
            // owner-qualified selectors are not understood here.
            int paren = spec.indexOf('(');
            String name = paren < 0 ? spec : spec.substring(0, paren);
            String desc = paren < 0 ? null : spec.substring(paren);
            for (MethodNode method : target.methods) {
                boolean named = method.name.equals(name) && (desc != null ? desc.equals(method.desc) : (method.access & ACC_BRIDGE) == 0);
                if (named && method.instructions.size() > 0 && fits.test(method) && !found.contains(method)) found.add(method);
            }
        }
        return found;
    }

    private static void checkStatic(MethodNode method, MethodNode handler) {
        if (((method.access & ACC_STATIC) != 0) != ((handler.access & ACC_STATIC) != 0))
            throw new IllegalStateException("handler " + handler.name + " must be static exactly when " + method.name + " is");
    }

    /** Inserts code at the start of a method, or right after the super(...)/this(...) call of a constructor. */
    private static void insertAtHead(MethodNode method, InsnList code) {
        if (!method.name.equals("<init>")) {
            method.instructions.insert(code);
            return;
        }
        AbstractInsnNode call = superCall(method);
        if (call == null) throw new IllegalStateException("no super(...) call found in a constructor");
        method.instructions.insert(call, code);
    }

    /** The super(...) or this(...) call of a constructor: the first {@code <init>} call not paired with a NEW. */
    private static AbstractInsnNode superCall(MethodNode constructor) {
        int pending = 0;
        for (AbstractInsnNode insn = constructor.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn.getOpcode() == NEW) pending++;
            else if (insn instanceof MethodInsnNode call && call.getOpcode() == INVOKESPECIAL && call.name.equals("<init>")) {
                if (pending == 0) return call;
                pending--;
            }
        }
        return null;
    }

    private static List<AbstractInsnNode> returns(MethodNode method) {
        List<AbstractInsnNode> returns = new ArrayList<>();
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext())
            if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN) returns.add(insn);
        if (returns.isEmpty()) throw new IllegalStateException(method.name + method.desc + " never returns");
        return returns;
    }

    /** Whether there is any instruction from here on besides a RETURN. */
    private static boolean hasCode(AbstractInsnNode from) {
        for (AbstractInsnNode insn = from; insn != null; insn = insn.getNext())
            if (insn.getOpcode() >= 0 && insn.getOpcode() != RETURN) return true;
        return false;
    }

    // ---- Copying mixin code ----

    /** A copy of a mixin method for the target, renamed if it is a handler or lambda body, without debug variables or annotations. */
    private MethodNode copyMethod(MethodNode method) {
        String signature = method.signature != null && method.signature.contains(mixin.name) ? null : method.signature;
        MethodNode copy = new MethodNode(method.access, renames.getOrDefault(method.name + method.desc, method.name),
                remapDesc(method.desc), signature, method.exceptions.toArray(String[]::new));
        Map<LabelNode, LabelNode> labels = labels(method.instructions);
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext())
            if (!(insn instanceof FrameNode)) copy.instructions.add(remap(insn.clone(labels)));
        for (TryCatchBlockNode block : method.tryCatchBlocks)
            copy.tryCatchBlocks.add(new TryCatchBlockNode(labels.get(block.start), labels.get(block.end), labels.get(block.handler), block.type));
        copy.maxLocals = method.maxLocals;
        copy.maxStack = method.maxStack;
        return copy;
    }

    /**
     * A copy of a mixin method's code from {@code from} on, to insert into a target method: returns jump to the end,
     * and locals from {@code firstTemp} on are moved past the target method's.
     */
    private InsnList inline(MethodNode source, AbstractInsnNode from, int firstTemp, MethodNode into) {
        Map<LabelNode, LabelNode> labels = labels(source.instructions);
        Set<LabelNode> copied = new HashSet<>();
        int shift = into.maxLocals - firstTemp;
        LabelNode end = new LabelNode();
        InsnList code = new InsnList();
        for (AbstractInsnNode insn = from; insn != null; insn = insn.getNext()) {
            if (insn instanceof FrameNode || insn instanceof LineNumberNode) continue;
            if (insn.getOpcode() == RETURN) {
                code.add(new JumpInsnNode(GOTO, end));
                continue;
            }
            if (insn instanceof LabelNode label) copied.add(label);
            AbstractInsnNode copy = remap(insn.clone(labels));
            if (copy instanceof VarInsnNode var && var.var >= firstTemp) var.var += shift;
            if (copy instanceof IincInsnNode var && var.var >= firstTemp) var.var += shift;
            code.add(copy);
        }
        code.add(end);
        for (TryCatchBlockNode block : source.tryCatchBlocks) {
            if (copied.contains(block.start) && copied.contains(block.end) && copied.contains(block.handler))
                into.tryCatchBlocks.add(new TryCatchBlockNode(labels.get(block.start), labels.get(block.end), labels.get(block.handler), block.type));
        }
        into.maxLocals += Math.max(0, source.maxLocals - firstTemp);
        return code;
    }

    private static Map<LabelNode, LabelNode> labels(InsnList instructions) {
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        for (AbstractInsnNode insn = instructions.getFirst(); insn != null; insn = insn.getNext())
            if (insn instanceof LabelNode label) labels.put(label, new LabelNode());
        return labels;
    }

    /** Points a copied instruction's references to the mixin class (and its renamed methods) at the target. */
    private AbstractInsnNode remap(AbstractInsnNode insn) {
        switch (insn) {
            case FieldInsnNode field -> {
                field.owner = remapOwner(field.owner);
                field.desc = remapDesc(field.desc);
            }
            case MethodInsnNode method -> {
                if (method.owner.equals(mixin.name)) method.name = renames.getOrDefault(method.name + method.desc, method.name);
                method.owner = remapOwner(method.owner);
                method.desc = remapDesc(method.desc);
            }
            case TypeInsnNode type -> type.desc = remapOwner(type.desc);
            case LdcInsnNode ldc -> ldc.cst = remapConstant(ldc.cst);
            case InvokeDynamicInsnNode indy -> {
                indy.desc = remapDesc(indy.desc);
                indy.bsmArgs = Arrays.stream(indy.bsmArgs).map(this::remapConstant).toArray(); // a new array: the clone shares the old
            }
            default -> { }
        }
        return insn;
    }

    private Object remapConstant(Object constant) {
        if (constant instanceof Type type) return Type.getType(remapDesc(type.getDescriptor()));
        if (constant instanceof Handle handle) {
            boolean own = handle.getOwner().equals(mixin.name);
            return new Handle(handle.getTag(), remapOwner(handle.getOwner()),
                    own ? renames.getOrDefault(handle.getName() + handle.getDesc(), handle.getName()) : handle.getName(),
                    remapDesc(handle.getDesc()), handle.isInterface());
        }
        return constant;
    }

    private String remapOwner(String owner) {
        return owner.equals(mixin.name) ? target.name : remapDesc(owner);
    }

    private String remapDesc(String desc) {
        return desc.replace("L" + mixin.name + ";", "L" + target.name + ";");
    }

    // ---- Bytecode helpers ----

    private static int newLocal(MethodNode method, int size) {
        int local = method.maxLocals;
        method.maxLocals += size;
        return local;
    }

    /** Loads the arguments of a method descriptor, starting at a local slot. */
    private static void loadArgs(InsnList code, String desc, int slot) {
        for (Type arg : Type.getArgumentTypes(desc)) {
            code.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
            slot += arg.getSize();
        }
    }

    /** A call from within the target to one of its own methods. */
    private MethodInsnNode call(MethodNode method) {
        int opcode = (method.access & ACC_STATIC) != 0 ? INVOKESTATIC : (method.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
        return new MethodInsnNode(opcode, target.name, method.name, method.desc, false);
    }

    /** Reads a CallbackInfoReturnable's return value as the given type. */
    private static void returnValue(InsnList code, int info, Type type) {
        code.add(new VarInsnNode(ALOAD, info));
        if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
            code.add(new MethodInsnNode(INVOKEVIRTUAL, CALLBACK_INFO_RETURNABLE, "getReturnValue", "()Ljava/lang/Object;", false));
            unbox(code, type);
        } else {
            code.add(new MethodInsnNode(INVOKEVIRTUAL, CALLBACK_INFO_RETURNABLE, "getReturnValue" + type.getDescriptor(), "()" + type.getDescriptor(), false));
        }
    }

    private static void box(InsnList code, Type type) {
        String boxed = boxed(type);
        if (boxed != null) code.add(new MethodInsnNode(INVOKESTATIC, boxed, "valueOf", "(" + type.getDescriptor() + ")L" + boxed + ";", false));
    }

    /** Casts an Object on the stack to the type, unboxing primitives. */
    private static void unbox(InsnList code, Type type) {
        String boxed = boxed(type);
        if (boxed != null) {
            code.add(new TypeInsnNode(CHECKCAST, boxed));
            code.add(new MethodInsnNode(INVOKEVIRTUAL, boxed, type.getClassName() + "Value", "()" + type.getDescriptor(), false));
        } else if (!type.getInternalName().equals("java/lang/Object")) {
            code.add(new TypeInsnNode(CHECKCAST, type.getInternalName()));
        }
    }

    private static String boxed(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.BYTE -> "java/lang/Byte";
            case Type.CHAR -> "java/lang/Character";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.LONG -> "java/lang/Long";
            case Type.FLOAT -> "java/lang/Float";
            case Type.DOUBLE -> "java/lang/Double";
            default -> null;
        };
    }

    // ---- Trees and annotations ----

    private static FieldNode field(ClassNode owner, String name) {
        for (FieldNode field : owner.fields) if (field.name.equals(name)) return field;
        return null;
    }

    /** A method by name, and descriptor unless that is null. */
    private static MethodNode method(ClassNode owner, String name, String desc) {
        for (MethodNode method : owner.methods)
            if (method.name.equals(name) && (desc == null || method.desc.equals(desc))) return method;
        return null;
    }

    private static AnnotationNode annotation(MethodNode method, String desc) {
        return annotation(method.visibleAnnotations, method.invisibleAnnotations, desc);
    }

    static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> annotations : Arrays.asList(visible, invisible)) {
            if (annotations == null) continue;
            for (AnnotationNode annotation : annotations) if (annotation.desc.equals(desc)) return annotation;
        }
        return null;
    }

    /** An annotation attribute as stored in the class file, or null if it is left at its default. */
    static Object value(AnnotationNode annotation, String name) {
        if (annotation.values == null) return null;
        for (int i = 0; i < annotation.values.size(); i += 2)
            if (annotation.values.get(i).equals(name)) return annotation.values.get(i + 1);
        return null;
    }

    /** An attribute that may be an array (a list) or a single value, as a list. */
    static List<?> list(Object value) {
        return value == null ? List.of() : value instanceof List<?> values ? values : List.of(value);
    }

    private static List<String> strings(Object value) {
        return list(value).stream().map(String.class::cast).toList();
    }
}
