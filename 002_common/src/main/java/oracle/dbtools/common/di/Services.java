/*
 * Registry mapping each pair of type and constraint to the instances registered for it, in
 * registration order. The Builder collects registrations, and build copies them into a new
 * Services, so later set calls on the builder leave a built registry unchanged. acquireAll returns
 * an unmodifiable view of the list for the exact key, and an empty list when nothing was
 * registered.
 */
package oracle.dbtools.common.di;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Service instances registered by type and constraint.
 */
public final class Services implements ServiceLocator {

  private final ListMultimap<Map.Entry<Class<?>, DependencyConstraints>, Object> services;

  private Services(final ListMultimap<Map.Entry<Class<?>, DependencyConstraints>, Object> services) {
    // The builder's multimap is copied here, which keeps the built registry separate from the
    // builder.
    this.services = ArrayListMultimap.create(services);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> Iterable<T> acquireAll(final Class<T> type, final DependencyConstraints constraints) {
    // Builder.set admits only instances of the type they are registered under.
    return Collections.unmodifiableList((List<T>) services.get(Map.entry(type, constraints)));
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private final ListMultimap<Map.Entry<Class<?>, DependencyConstraints>, Object> services = ArrayListMultimap.create();

    Builder() {
    }

    public <T> Builder set(final Class<T> type, final T instance) {
      return set(type, instance, DependencyConstraints.NO_CONSTRAINTS);
    }

    public <T> Builder set(final Class<T> type, final T instance, final DependencyConstraints constraint) {
      // Map.entry rejects a null type or constraint with NullPointerException. Duplicates are
      // kept, so one instance set twice is returned twice. Lookup matches the registered class
      // exactly, so an instance set under an interface is found only through that interface.
      services.put(Map.entry(type, constraint), instance);
      return this;
    }

    public Services build() {
      return new Services(services);
    }
  }
}
