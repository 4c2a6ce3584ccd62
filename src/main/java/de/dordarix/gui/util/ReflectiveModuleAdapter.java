/*
 * Builds a Dagger 1 module adapter from the module's annotations at run time. The constructor
 * reads the @Module attributes, getBindings turns each @Provides method into a MethodBinding, and
 * newModule creates the module through its no-arg constructor. Each binding is registered under
 * its Keys key, and also under a second key in name=value qualifier form when the two spellings
 * differ, so a lookup in either form finds the same provider method. A MethodBinding resolves its
 * parameter bindings in attach and invokes the method reflectively in get.
 */
package de.dordarix.gui.util;

import dagger.Module;
import dagger.Provides;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Keys;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Qualifier;
import javax.inject.Singleton;

/**
 * Dagger 1 module adapter that reads the module by reflection, so no annotation processor is
 * needed: the {@link Module} attributes and the {@link Provides} methods (unique bindings only).
 * Dagger looks up a module's adapter by the name {@code <Module>$$ModuleAdapter}; that class only
 * calls this constructor with its module class.
 */
public abstract class ReflectiveModuleAdapter<T> extends ModuleAdapter<T> {

    protected ReflectiveModuleAdapter(final Class<T> moduleClass) {
        super(moduleClass, Stream.of(module(moduleClass).injects()).map(it -> it.isInterface() ? Keys.get(it) : Keys.getMembersKey(it)).
                toArray(String[]::new), module(moduleClass).staticInjections(), module(moduleClass).overrides(),
                module(moduleClass).includes(), module(moduleClass).complete(), module(moduleClass).library());
    }

    private static Module module(final Class<?> moduleClass) {
        return Objects.requireNonNull(moduleClass.getAnnotation(Module.class), moduleClass.getName());
    }

    @Override
    public void getBindings(final BindingsGroup bindings, final T module) {
        // getDeclaredMethods covers this class's own methods, private and static ones included,
        // but not inherited ones.
        for (final Method method : moduleClass.getDeclaredMethods()) {
            final Provides provides = method.getAnnotation(Provides.class);
            if (Objects.isNull(provides))
                continue;

            // Only UNIQUE bindings are supported; any other type throws
            // UnsupportedOperationException naming the method.
            if (provides.type() != Provides.Type.UNIQUE)
                throw new UnsupportedOperationException(method.toString());

            // The key combines the generic return type with the method's annotations, so a
            // qualifier such as @Named separates two providers of the same type.
            final String key = Keys.get(method.getGenericReturnType(), method.getAnnotations(), method);
            final MethodBinding binding = new MethodBinding(key, method, module);
            // library comes from ModuleAdapter and holds the @Module library attribute passed in
            // the constructor.
            binding.setLibrary(library);
            bindings.contributeProvidesBinding(key, binding);

            // Generated adapters (e.g. MainLayoutPanel$$InjectAdapter) name a qualifier as
            // "@javax.inject.Named(value=x)", while Java 14+ prints it as "@javax.inject.Named(\"x\")".
            final String generatedKey = generatedKey(method);
            // The copy is a separate MethodBinding that calls the same method, with its own
            // parameter bindings.
            if (!generatedKey.equals(key)) {
                final MethodBinding copy = new MethodBinding(generatedKey, method, module);
                copy.setLibrary(library);
                bindings.contributeProvidesBinding(generatedKey, copy);
            }
        }
    }

    private static String generatedKey(final Method method) {
        final String type = Keys.get(method.getGenericReturnType());
        for (final Annotation annotation : method.getAnnotations()) {
            if (!annotation.annotationType().isAnnotationPresent(Qualifier.class))
                continue;

            final StringBuilder key = new StringBuilder("@").append(annotation.annotationType().getName()).append('(');
            final Method[] members = annotation.annotationType().getDeclaredMethods();
            for (int i = 0; i < members.length; i++) {
                try {
                    // Each member value is appended through its toString, and the members are
                    // separated by ", ".
                    key.append(i == 0 ? "" : ", ").append(members[i].getName()).append('=').append(members[i].invoke(annotation));
                }
                catch (final ReflectiveOperationException e) {
                    throw new IllegalStateException(method.toString(), e);
                }
            }
            return key.append(")/").append(type).toString();
        }
        return type;
    }

    @Override
    protected T newModule() {
        try {
            // setAccessible lets a private or package-private no-arg constructor be used; a module
            // without one fails with IllegalStateException naming the class.
            final Constructor<T> constructor = moduleClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(moduleClass.getName(), e);
        }
    }

    /**
     * Calls a provider method with the bindings of its parameters.
     */
    private static final class MethodBinding extends ProvidesBinding<Object> {

        private final Method method;
        /**
         * null for static provider methods, where Method.invoke ignores the receiver.
         */
        private final Object module;
        /**
         * Filled in parameter order by attach and read by get, so attach has to run first.
         */
        private final Binding<?>[] parameters;

        MethodBinding(final String key, final Method method, final Object module) {
            // @Singleton on the method makes the binding a singleton; the declaring class and
            // method name are passed on to ProvidesBinding.
            super(key, method.isAnnotationPresent(Singleton.class), method.getDeclaringClass().getName(), method.getName());
            this.method = method;
            this.module = Modifier.isStatic(method.getModifiers()) ? null : module;
            this.parameters = new Binding<?>[method.getParameterCount()];
            method.setAccessible(true);
        }

        @Override
        public void attach(final Linker linker) {
            // Each parameter key joins the parameter's generic type with its own annotations, so a
            // qualified parameter requests the qualified binding.
            for (int i = 0; i < parameters.length; i++)
                parameters[i] = linker.requestBinding(Keys.get(method.getGenericParameterTypes()[i],
                        method.getParameterAnnotations()[i], method), method, method.getDeclaringClass().getClassLoader());
        }

        @Override
        public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
            // Only the parameter bindings are reported, and injectMembersBindings is left
            // unchanged.
            Collections.addAll(getBindings, parameters);
        }

        @Override
        public Object get() {
            // Each call takes current argument values from the parameter bindings before invoking
            // the method.
            final Object[] args = Stream.of(parameters).map(Binding::get).toArray();
            try {
                return method.invoke(module, args);
            }
            catch (final InvocationTargetException e) {
                // A RuntimeException from the provider is rethrown unchanged; a checked exception
                // or Error is wrapped in IllegalStateException with the method as message.
                if (e.getCause() instanceof RuntimeException)
                    throw (RuntimeException) e.getCause();
                throw new IllegalStateException(method.toString(), e.getCause());
            }
            catch (final IllegalAccessException e) {
                throw new IllegalStateException(method.toString(), e);
            }
        }
    }
}
