/*
 * Builds the back-end services for a configuration folder by reflection. Each class in PROVIDED is
 * constructed with arguments taken from earlier services or from named settings, registered under
 * the types it provides, and collected if it is a Lifecycle. The services also go into a Services
 * registry handed to LegacyDataSourceTargets. start then runs the lifecycles in ascending
 * priority, and shutdown stops them in reverse before tearing the legacy targets down.
 */
package oracle.dbtools.common.config.db;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.file.ConfigurationFilesProvider;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.jdbc.provider.LegacyDataSourceTargets;
import oracle.dbtools.common.pools.DataSourceTargetsProvider;
import oracle.dbtools.common.timing.SystemTimingClock;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Starts the back end on a configuration folder: creates every provided service through its
 * injected constructor, starts the lifecycles in priority order and shuts them down when stopped.
 */
public final class Start {

  /** The provided classes, each after the services its constructor needs. */
  private static final Class<?>[] PROVIDED = { ConfigurationFilesProvider.class, DataSourceConfigurationsProvider.class,
      DatabaseURLs.class, Connections.class, RoleBasedPrincipals.class, PoolManager.class, DatabasePools.class,
      JDBCPoolCache.class, DataSourceIdentifiers.class, DataSourceValidation.class, DataSourceTargetsProvider.class,
      JDBCAuthenticatedSchemas.class };

  /**
   * Every service registered under each type, in registration order; lookups by a single type take
   * the first.
   */
  private final Map<Class<?>, List<Object>> services = new HashMap<>();
  private final Map<String, Object> named = new HashMap<>();
  private final List<Lifecycle> lifecycles = new ArrayList<>();

  private Start(ConfigurationContext context) throws Exception {
    Configuration settings = context.globalSettings();
    // An unset timeout is passed on as null.
    String timeout = settings.get("db.invalidPoolTimeout");
    named.put("conf-folder", context.folder());
    named.put("db.invalidPoolTimeout", timeout == null ? null : TimeDuration.parse(timeout, TimeUnit.SECONDS));
    // Defaults to a db.wallet.cache folder in java.io.tmpdir.
    named.put("db.wallet.cache", settings.get("db.wallet.cache",
        Paths.get(System.getProperty("java.io.tmpdir"), "db.wallet.cache").toString()));
    // These three are registered before any provided class is created, so constructors can ask for
    // them.
    register(Log.class, FallbackLog.log());
    register(IOStreams.class, IOStreamsProvider.getInstance());
    register(TimingClock.class, new SystemTimingClock());
    Services.Builder builder = Services.builder();
    for (Class<?> type : PROVIDED) {
      Object service = create(type);
      Provides provides = type.getAnnotation(Provides.class);
      // When @Provides lists no types, the service is registered under its own class and its
      // directly implemented interfaces; for example, a class implementing only Lifecycle is found
      // under itself and under Lifecycle.
      List<Class<?>> types = new ArrayList<>(List.of(provides.value()));
      if (types.isEmpty()) {
        types.add(type);
        types.addAll(List.of(type.getInterfaces()));
      }
      for (Class<?> provided : types) {
        register(provided, service);
        set(builder, provided, service);
      }
      if (service instanceof Lifecycle && !lifecycles.contains(service)) {
        lifecycles.add((Lifecycle) service);
      }
    }
    LegacyDataSourceTargets.setup(builder.build());
    // The sort is stable, so services of equal priority keep the PROVIDED order; a class without
    // @Priority counts as 0.
    lifecycles.sort(Comparator.comparingInt(Start::priority));
  }

  /**
   * Builds the services on the folder (the config.dir system property when null) and starts them.
   */
  public static Start start(String folder) throws Exception {
    // A copy of the system properties, so overriding the folder leaves System untouched.
    Properties props = new Properties();
    props.putAll(System.getProperties());
    if (folder != null) {
      props.setProperty(ConfigurationContext.CONFIG_DIR_PROP, folder);
    }
    Start start = new Start(ConfigurationContext.builder().requireConfiguration(true).using("", props).build());
    for (Lifecycle lifecycle : start.lifecycles) {
      lifecycle.startup();
    }
    return start;
  }

  /** Shuts the lifecycles down in the reverse order of their start. */
  public void shutdown() {
    // Reverse order, so each lifecycle stops before those it started after.
    for (int i = lifecycles.size() - 1; i >= 0; i--) {
      lifecycles.get(i).shutdown();
    }
    LegacyDataSourceTargets.teardown();
  }

  /** Usage: Start [configuration folder]; runs until the process is stopped. */
  public static void main(String... args) throws Exception {
    Start start = start(args.length > 0 ? args[0] : null);
    Runtime.getRuntime().addShutdownHook(new Thread(start::shutdown));
    // Joining the current thread never returns, so the process runs until stopped, and then the
    // shutdown hook runs shutdown.
    Thread.currentThread().join();
  }

  private static int priority(Lifecycle lifecycle) {
    Priority priority = lifecycle.getClass().getAnnotation(Priority.class);
    return priority == null ? 0 : priority.value();
  }

  @SuppressWarnings("unchecked")
  private static <T> void set(Services.Builder builder, Class<T> type, Object service) {
    builder.set(type, (T) service);
  }

  private void register(Class<?> type, Object service) {
    services.computeIfAbsent(type, t -> new ArrayList<>()).add(service);
  }

  private Object create(Class<?> type) throws Exception {
    for (Constructor<?> constructor : type.getDeclaredConstructors()) {
      if (constructor.isAnnotationPresent(Inject.class) || constructor.getParameterCount() == 0) {
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
          Named name = constructor.getParameters()[i].getAnnotation(Named.class);
          // A @Named parameter gets the named value, or null when the name is not there; any other
          // parameter is resolved by type.
          args[i] = name != null ? named.get(name.value()) : dependency(constructor.getGenericParameterTypes()[i]);
        }
        constructor.setAccessible(true);
        return constructor.newInstance(args);
      }
    }
    throw new IllegalStateException("No injectable constructor: " + type);
  }

  /**
   * An Iterable or Provider parameter sees the services registered under its type argument, also
   * those registered later; any other type gets the first service of that type, or null.
   */
  private Object dependency(Type type) {
    // A Provider looks up the first service on each get. Any other parameterized type gets a view
    // that reads the list on each iteration, so services registered after this constructor are
    // still seen.
    if (type instanceof ParameterizedType) {
      ParameterizedType parameterized = (ParameterizedType) type;
      Class<?> argument = (Class<?>) parameterized.getActualTypeArguments()[0];
      if (parameterized.getRawType() == Provider.class) {
        return (Provider<Object>) () -> first(argument);
      }
      return (Iterable<Object>) () -> services.getOrDefault(argument, List.of()).iterator();
    }
    return first((Class<?>) type);
  }

  /**
   * Null when nothing is registered; lists in the map are never empty because register always
   * adds.
   */
  private Object first(Class<?> type) {
    List<Object> all = services.get(type);
    return all == null ? null : all.get(0);
  }
}
