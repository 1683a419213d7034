/*
 * Builds the FreeMarker configuration used for rendering templates, with templates loaded from
 * in-memory strings. Objects passed to templates are wrapped through SecureMemberAccessPolicy, so
 * only the members that policy exposes can be reached from a template.
 */
package io.elbetix.notifier.api.freemarker;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;

/** Builds the locked down FreeMarker configuration used by template rendering. */
public final class SecureFreemarkerConfiguration {

    private SecureFreemarkerConfiguration() {}

    public static Configuration create() {
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_32);
        // With the ALLOWS_NOTHING_RESOLVER, the ?new built-in cannot instantiate any class from a
        // template.
        configuration.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
        configuration.setTemplateLoader(new StringTemplateLoader());
        DefaultObjectWrapperBuilder objectWrapperBuilder = new DefaultObjectWrapperBuilder(
            Configuration.VERSION_2_3_32
        );
        // This is the single shared policy instance, so every configuration built here uses the
        // same deny-lists.
        objectWrapperBuilder.setMemberAccessPolicy(SecureMemberAccessPolicy.INSTANCE);
        configuration.setObjectWrapper(objectWrapperBuilder.build());
        return configuration;
    }
}
