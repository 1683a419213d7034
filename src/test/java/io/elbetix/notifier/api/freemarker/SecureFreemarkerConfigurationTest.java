/*
 * Checks that templates rendered with SecureFreemarkerConfiguration.create() still read map
 * entries, scalars, lists and bean getters, while refusing ?new and hiding the classes, subtypes,
 * packages, arrays and methods the tests expect to be deny-listed. Each test goes through render,
 * which builds a fresh configuration, registers the source in its StringTemplateLoader and returns
 * the output; hidden members show up as missing values rather than errors.
 */
package io.elbetix.notifier.api.freemarker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SecureFreemarkerConfigurationTest {

    /**
     * Bean with one visible String property and one java.io.File property, so a single object
     * shows a deny-listed return type hidden next to an allowed one.
     */
    public static final class User {

        public String getName() {
            return "Ada";
        }

        public File getHome() {
            return new File("home");
        }
    }

    private static String render(String source, Map<String, Object> model) throws Exception {
        Configuration configuration = SecureFreemarkerConfiguration.create();
        // Rethrowing makes any template error reach the caller as a TemplateException, which
        // refusesNewForEveryClass needs in order to inspect the message.
        configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        ((StringTemplateLoader) configuration.getTemplateLoader()).putTemplate("t", source);
        StringWriter out = new StringWriter();
        configuration.getTemplate("t").process(model, out);
        return out.toString();
    }

    @Test
    void rendersMapsScalarsListsAndBeans() throws Exception {
        Map<String, Object> model = Map.of(
            "user", new User(),
            "order", Map.of("id", "A-7", "total", 42),
            "items", List.of("pen", "ink")
        );
        assertEquals(
            "Ada A-7 42 pen,ink",
            render("${user.name} ${order.id} ${order.total} ${items?join(',')}", model)
        );
    }

    @Test
    void refusesNewForEveryClass() {
        TemplateException e = assertThrows(
            TemplateException.class,
            () -> render("${\"freemarker.template.utility.Execute\"?new()(\"id\")}", Map.of())
        );
        assertTrue(e.getMessage().contains("not allowed"), e.getMessage());
        assertTrue(e.getMessage().contains("security reasons"), e.getMessage());
    }

    @Test
    void hidesDenyListedClassesTheirSubtypesPackagesAndArrays() throws Exception {
        Map<String, Object> model = Map.of(
            "runtime", Runtime.getRuntime(),
            "loader", SecureFreemarkerConfigurationTest.class.getClassLoader(),
            "handle", ProcessHandle.current(),
            "method", Object.class.getMethod("toString"),
            "files", new File[] { new File("x") },
            "user", new User()
        );
        // Each x???c is x?? followed by ?c: a hidden member counts as missing, so the test expects
        // "false"; user.home is hidden because it returns File, while user.name still renders.
        assertEquals(
            "false false false false false false Ada",
            render(
                "${runtime.availableProcessors???c} ${loader.name???c} ${handle.pid???c} "
                    + "${method.name???c} ${files[0].name???c} ${user.home???c} ${user.name}",
                model
            )
        );
    }

    @Test
    void hidesDenyListedMethodsOfVisibleClasses() throws Exception {
        Map<String, Object> model = Map.of("error", new IllegalStateException("boom"));
        // The same exception object exposes message but not stackTrace, so hiding works per method
        // and not only per class.
        assertEquals("boom false", render("${error.message} ${error.stackTrace???c}", model));
    }
}
