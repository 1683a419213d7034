/*
 * Decides which Java members FreeMarker templates may reach. It starts from FreeMarker's default
 * policy and adds deny-lists read from two classpath property files while the class initializes.
 * For a class whose own name, or the name of any superclass or interface, is listed, forClass
 * hides every member. Other classes get a per-member wrapper that hides methods listed by
 * signature, methods declared by or returning a listed class, and fields of a listed type. A
 * deny-list file that cannot be read fails class initialization, so no policy is ever built from a
 * partial list.
 */
package io.elbetix.notifier.api.freemarker;

import freemarker.ext.beans.ClassMemberAccessPolicy;
import freemarker.ext.beans.DefaultMemberAccessPolicy;
import freemarker.ext.beans.MemberAccessPolicy;
import freemarker.template.Configuration;
import freemarker.template.utility.ClassUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Wraps FreeMarker's default member access policy and additionally denies access to the classes,
 * packages and methods listed in the deny-list resources.
 */
public final class SecureMemberAccessPolicy implements MemberAccessPolicy {

    public static final SecureMemberAccessPolicy INSTANCE = new SecureMemberAccessPolicy();

    /**
     * Only the property keys are used. A key is either a method signature such as
     * com.example.Foo.bar(int,java.lang.String) or a class entry; values are ignored.
     */
    static final String UNSAFE_METHODS_PROPERTIES = "extendedUnsafeMethods.properties";
    static final String UNSAFE_CLASSES_PROPERTIES = "extendedUnsafeClasses.properties";

    private static final MemberAccessPolicy DEFAULT_POLICY = DefaultMemberAccessPolicy.getInstance(
        Configuration.VERSION_2_3_32
    );
    /**
     * Static fields and the static block run in textual order, so this set and UNSAFE_CLASS_NAMES
     * exist before the block below fills the name and prefix lists.
     */
    private static final Set<Method> UNSAFE_METHODS = loadUnsafeMethods();
    private static final Set<String> UNSAFE_CLASS_NAMES = new HashSet<>();
    private static final List<String> UNSAFE_PACKAGE_PREFIXES;
    private static final ClassMemberAccessPolicy DENY_ALL_CLASS_POLICY;

    static {
        Set<String> packagePrefixes = new HashSet<>();
        for (String entry : loadProperties(UNSAFE_CLASSES_PROPERTIES).stringPropertyNames()) {
            String trimmed = entry.trim();
            // The substring removes only the star and keeps the dot. For example, java.io.*
            // becomes the prefix java.io., which matches java.io.File but not java.iox.File.
            if (trimmed.endsWith(".*")) {
                packagePrefixes.add(trimmed.substring(0, trimmed.length() - 1));
            } else if (!trimmed.isEmpty()) {
                UNSAFE_CLASS_NAMES.add(trimmed);
            }
        }
        // The copy is immutable, so the prefix list cannot change after initialization.
        UNSAFE_PACKAGE_PREFIXES = List.copyOf(packagePrefixes);
        DENY_ALL_CLASS_POLICY = new DenyAllClassMemberAccessPolicy();
    }

    private SecureMemberAccessPolicy() {}

    @Override
    public ClassMemberAccessPolicy forClass(Class<?> containingClass) {
        if (isUnsafeClass(containingClass)) {
            return DENY_ALL_CLASS_POLICY;
        }
        return new SafeClassMemberAccessPolicy(DEFAULT_POLICY.forClass(containingClass));
    }

    @Override
    public boolean isToStringAlwaysExposed() {
        return DEFAULT_POLICY.isToStringAlwaysExposed();
    }

    /**
     * Array types are reduced to their component type, so String[][] is judged as String. The
     * class is then walked depth-first through its superclasses and interfaces. The visited set
     * makes an interface shared by several ancestors be checked only once. The first listed name
     * that is found returns true.
     */
    static boolean isUnsafeClass(Class<?> clazz) {
        if (clazz == null) {
            return false;
        }
        if (clazz.isArray()) {
            return isUnsafeClass(clazz.getComponentType());
        }

        Set<Class<?>> visited = new HashSet<>();
        Deque<Class<?>> toVisit = new ArrayDeque<>();
        toVisit.push(clazz);
        while (!toVisit.isEmpty()) {
            Class<?> current = toVisit.pop();
            if (!visited.add(current)) {
                continue;
            }
            if (isUnsafeName(current.getName())) {
                return true;
            }
            if (current.getSuperclass() != null) {
                toVisit.push(current.getSuperclass());
            }
            for (Class<?> itf : current.getInterfaces()) {
                toVisit.push(itf);
            }
        }
        return false;
    }

    /**
     * The return-type check hides a method that would hand a template a listed class, even when
     * the method is declared on an allowed class.
     */
    static boolean isUnsafeMethod(Method method) {
        return (
            UNSAFE_METHODS.contains(method) ||
            isUnsafeClass(method.getDeclaringClass()) ||
            isUnsafeClass(method.getReturnType())
        );
    }

    private static boolean isUnsafeName(String className) {
        return (
            UNSAFE_CLASS_NAMES.contains(className) ||
            UNSAFE_PACKAGE_PREFIXES.stream().anyMatch(className::startsWith)
        );
    }

    /**
     * Entries whose class or method cannot be resolved on the current classpath are skipped. The
     * set therefore holds only the methods that actually exist.
     */
    private static Set<Method> loadUnsafeMethods() {
        Set<Method> methods = new HashSet<>();
        for (String methodSpec : loadProperties(UNSAFE_METHODS_PROPERTIES).stringPropertyNames()) {
            try {
                methods.add(parseMethodSpec(methodSpec));
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // A removed classpath entrypoint is already unreachable.
            }
        }
        return methods;
    }

    /**
     * Any load failure becomes an IllegalStateException. Because this runs during static
     * initialization, the class fails to initialize.
     */
    private static Properties loadProperties(final String resource) {
        try {
            return ClassUtil.loadProperties(SecureMemberAccessPolicy.class, resource);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load FreeMarker sandbox deny-list " + resource, e);
        }
    }

    /**
     * For a.B.m(int,java.lang.String), brace is the index of '(', and dot is the last '.' before
     * it, giving class a.B and method m. Arguments are split on commas; primitive names resolve
     * directly and other names are loaded as classes. The spec must contain '(' and end with ')'.
     * Class.getMethod finds only public methods.
     */
    static Method parseMethodSpec(final String methodSpec)
        throws ClassNotFoundException, NoSuchMethodException {
        int brace = methodSpec.indexOf('(');
        int dot = methodSpec.lastIndexOf('.', brace);
        Class<?> clazz = ClassUtil.forName(methodSpec.substring(0, dot));
        String methodName = methodSpec.substring(dot + 1, brace);
        StringTokenizer tokenizer = new StringTokenizer(
            methodSpec.substring(brace + 1, methodSpec.length() - 1),
            ","
        );
        Class<?>[] argTypes = new Class<?>[tokenizer.countTokens()];
        for (int i = 0; i < argTypes.length; i++) {
            String argClassName = tokenizer.nextToken();
            argTypes[i] = ClassUtil.resolveIfPrimitiveTypeName(argClassName);
            if (argTypes[i] == null) {
                argTypes[i] = ClassUtil.forName(argClassName);
            }
        }
        return clazz.getMethod(methodName, argTypes);
    }

    /**
     * Wraps the default policy's decision for one allowed class and can only narrow what that
     * policy exposes.
     */
    private static final class SafeClassMemberAccessPolicy implements ClassMemberAccessPolicy {

        private final ClassMemberAccessPolicy defaultPolicy;

        private SafeClassMemberAccessPolicy(final ClassMemberAccessPolicy defaultPolicy) {
            this.defaultPolicy = defaultPolicy;
        }

        @Override
        public boolean isMethodExposed(final Method method) {
            // A method is exposed only when the default policy allows it and no deny rule matches.
            return defaultPolicy.isMethodExposed(method) && !isUnsafeMethod(method);
        }

        @Override
        public boolean isConstructorExposed(final Constructor<?> constructor) {
            // Constructors are left to the default policy. Constructors of listed classes never
            // reach this wrapper, because forClass returns the deny-all policy for those classes.
            return defaultPolicy.isConstructorExposed(constructor);
        }

        @Override
        public boolean isFieldExposed(final Field field) {
            // A field is hidden when its declared type, or for arrays its component type, is a
            // listed class or inherits from one.
            return defaultPolicy.isFieldExposed(field) && !isUnsafeClass(field.getType());
        }
    }

    /**
     * Returned for any class matched by isUnsafeClass, so none of that class's methods,
     * constructors or fields are visible to templates.
     */
    private static final class DenyAllClassMemberAccessPolicy implements ClassMemberAccessPolicy {

        @Override
        public boolean isMethodExposed(final Method method) {
            return false;
        }

        @Override
        public boolean isConstructorExposed(final Constructor<?> constructor) {
            return false;
        }

        @Override
        public boolean isFieldExposed(final Field field) {
            return false;
        }
    }
}
