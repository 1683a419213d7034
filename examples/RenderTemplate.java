/*
 * Renders the template source from the first command-line argument with
 * SecureFreemarkerConfiguration.create(); the cast assumes that configuration loads templates from
 * a StringTemplateLoader, so the source is registered as "message", fetched by that name and
 * processed against a fixed model.
 */
import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import io.elbetix.notifier.api.freemarker.SecureFreemarkerConfiguration;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/** Renders the template given as the first argument with the locked down configuration. */
public class RenderTemplate {

    public static final class User {

        public String getName() {
            return "Ada";
        }
    }

    public static void main(String[] args) throws IOException, TemplateException {
        Configuration configuration = SecureFreemarkerConfiguration.create();
        ((StringTemplateLoader) configuration.getTemplateLoader()).putTemplate("message", args[0]);
        // With this model, ${user.name} renders Ada through the getter and ${order.id} renders
        // A-7.
        Map<String, Object> model = Map.of("user", new User(), "order", Map.of("id", "A-7"));
        StringWriter out = new StringWriter();
        configuration.getTemplate("message").process(model, out);
        System.out.println(out);
    }
}
