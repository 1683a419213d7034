/*
 * Tests parseMethodSpec, which turns a "class.method(argTypes)" string into a reflective Method,
 * and checks that every key in the resource named by UNSAFE_METHODS_PROPERTIES parses.
 */
package io.elbetix.notifier.api.freemarker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import freemarker.template.utility.ClassUtil;

import java.util.Properties;
import org.junit.jupiter.api.Test;

class SecureMemberAccessPolicyTest {

    @Test
    void parseMethodSpecResolvesNameAndArgumentTypes() throws Exception {
        assertEquals(
            Object.class.getMethod("toString"),
            SecureMemberAccessPolicy.parseMethodSpec("java.lang.Object.toString()")
        );
        // Primitive argument types are written by name, so "int" must resolve to int.class.
        assertEquals(
            String.class.getMethod("indexOf", String.class, int.class),
            SecureMemberAccessPolicy.parseMethodSpec("java.lang.String.indexOf(java.lang.String,int)")
        );
        assertThrows(
            ClassNotFoundException.class,
            () -> SecureMemberAccessPolicy.parseMethodSpec("com.example.Missing.run()")
        );
    }

    @Test
    void everyDenyListedMethodResolves() throws Exception {
        Properties methods = ClassUtil.loadProperties(
            SecureMemberAccessPolicy.class,
            SecureMemberAccessPolicy.UNSAFE_METHODS_PROPERTIES
        );
        // Only keys are parsed; a key naming a missing class or method throws and fails the test.
        for (String methodSpec : methods.stringPropertyNames()) {
            SecureMemberAccessPolicy.parseMethodSpec(methodSpec);
        }
    }
}
