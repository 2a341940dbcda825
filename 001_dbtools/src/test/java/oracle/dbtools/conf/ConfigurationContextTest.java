/*
 * Exercises the ConfigurationContext builder against real sources. These are a defaults.xml in a
 * temporary folder, a loopback HTTP server that demands Basic credentials, and a servlet context
 * faked with a dynamic proxy. Each test builds a context from a context path plus properties. It
 * then checks which source state was chosen, which folder was resolved and which global settings
 * resulted.
 */
package oracle.dbtools.conf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext.ConfigurationState;
import oracle.dbtools.plugin.api.conf.Configuration;

class ConfigurationContextTest {

  @TempDir
  Path dir;

  /**
   * Parent folders are created first, then the pairs are stored as XML properties.
   */
  private static void write(Path file, String... pairs) throws IOException {
    Files.createDirectories(file.getParent());
    try (OutputStream out = Files.newOutputStream(file)) {
      props(pairs).storeToXML(out, null);
    }
  }

  private static Properties props(String... pairs) {
    Properties p = new Properties();
    // Arguments are taken two at a time, so ("a","1","b","2") gives a=1, b=2; callers must pass an
    // even count.
    for (int i = 0; i < pairs.length; i += 2) {
      p.setProperty(pairs[i], pairs[i + 1]);
    }
    return p;
  }

  private static ConfigurationContext.Builder using(String ctx, String... pairs) throws Exception {
    return ConfigurationContext.builder().using(ctx, props(pairs));
  }

  /**
   * Context path /app turns the folder into dir/app. Property b=x overrides b=2 from defaults.xml
   * while a=1 survives. The same settings object is returned twice, and modify().build() gives a
   * copy with equal folder and settings.
   */
  @Test
  void localFolderOfTheContextPath() throws Exception {
    write(dir.resolve("app/defaults.xml"), "a", "1", "b", "2");
    ConfigurationContext ctx = using("/app", "config.dir", dir.toString(), "b", "x").build();
    assertEquals(ConfigurationState.LOCAL, ctx.state());
    assertEquals(dir.resolve("app"), ctx.folder());
    Configuration conf = ctx.globalSettings();
    assertEquals("1", conf.get("a"));
    assertEquals("x", conf.get("b"));
    assertSame(conf, ctx.globalSettings());
    ConfigurationContext copy = ctx.modify().build();
    assertEquals(ctx.folder(), copy.folder());
    assertEquals(conf, copy.globalSettings());
  }

  @Test
  void remoteUrlWithWalletCredentials() throws Exception {
    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    props("a", "remote", "b", "2").storeToXML(xml, null);
    String basic = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler serves a=remote, b=2 with ETag "v1" only when Authorization equals Basic of u:p.
    // Otherwise it answers 401 with no body.
    server.createContext("/conf", ex -> {
      boolean ok = basic.equals(ex.getRequestHeaders().getFirst("Authorization"));
      ex.getResponseHeaders().add("ETag", "\"v1\"");
      ex.sendResponseHeaders(ok ? 200 : 401, ok ? xml.size() : -1);
      ex.getResponseBody().write(ok ? xml.toByteArray() : new byte[0]);
      ex.close();
    });
    server.start();
    try {
      Path wallet = Files.createDirectories(dir.resolve("w"));
      try (OutputStream out = Files.newOutputStream(wallet.resolve(Wallet.AUTOLOGIN_WALLET_NAME))) {
        Wallet.builder().setBasicCredentials("127.0.0.1", "u", "p".toCharArray()).build().write(out);
      }
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/conf";
      // Both config.url and config.dir are set, and the REMOTE state shows that the URL wins.
      ConfigurationContext ctx = using("", "config.url", url, "config.dir", dir.toString(),
          "config.wallet", wallet.toString(), "b", "x").build();
      assertEquals(ConfigurationState.REMOTE, ctx.state());
      Configuration conf = ctx.globalSettings();
      assertEquals("remote", conf.get("a"));
      assertEquals("x", conf.get("b"));
      // The remote settings expose the server's ETag through HasHttpEntityVersion.
      assertTrue(((HasHttpEntityVersion)conf).entityVersion().matches(new HttpEntityVersion("\"v1\"")));
      assertNotNull(ctx.modify().build().wallet());
      // without the wallet's credentials the server answers 401
      assertThrows(IOException.class, () -> using("", "config.url", url).build().globalSettings());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void sourceChoice() throws Exception {
    Path other = Files.createDirectories(dir.resolve("other"));
    // config.url beats config.dir; a URL of an existing folder is that folder, not made context specific
    assertEquals(other, using("/app", "config.url", other.toUri().toString(), "config.dir", dir.toString())
        .build().folder());
    // config.dir relative to user.dir, made context specific
    assertEquals(dir.resolve("conf/app"), using("/app", "user.dir", dir.toString(), "config.dir", "conf")
        .build().folder());
    // an earlier path is made context specific; config.dir beats it
    ConfigurationContext.Builder b = ConfigurationContext.builder().using(dir);
    // A path given earlier through using(dir) gets the context path /app appended.
    assertEquals(dir.resolve("app"), b.using("/app", Collections.<String, String>emptyMap()).build().folder());
    // config.dir replaces the earlier path, and the root context / leaves it as it is.
    assertEquals(other, ConfigurationContext.builder().using(dir).using("/", props("config.dir", other.toString()))
        .build().folder());
    // servlet context: its path and init parameters, the given properties on top
    ServletContext servlet = (ServletContext)Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { ServletContext.class }, (proxy, m, args) -> switch (m.getName()) {
          // The proxy answers these three methods, giving context path /app and one init parameter
          // config.dir=conf. Every other ServletContext method returns null.
          case "getContextPath" -> "/app";
          case "getInitParameterNames" -> Collections.enumeration(java.util.List.of("config.dir"));
          case "getInitParameter" -> "conf";
          default -> null;
        });
    // The relative init parameter conf is resolved against user.dir from the given properties, and
    // then /app is appended.
    assertEquals(dir.resolve("conf/app"), ConfigurationContext.builder()
        .using(servlet, props("user.dir", dir.toString())).build().folder());
    // no source: the overrides alone, as they were when built
    ConfigurationContext.Builder nb = using("", "a", "1");
    ConfigurationContext none = nb.build();
    // Changing the builder after build must not reach the built context, which still gives a=1.
    nb.override("a", "2");
    assertEquals(ConfigurationState.NONE, none.state());
    assertEquals(ConfigurationMap.from("a", "1"), none.globalSettings());
  }

  @Test
  void requiredSourceAndUnreadableWallet() throws Exception {
    // The exception comes from using itself, before build, when config.required is true and no
    // source is set.
    Exception e = assertThrows(ConfigurationNotSpecifiedException.class,
        () -> using("", "config.required", "true"));
    assertTrue(e.getMessage().contains("config.dir"));
    // config.wallet points at a folder without a wallet file. wallet() is then null, yet building
    // succeeds with state LOCAL.
    ConfigurationContext ctx = using("", "config.wallet", dir.toString(), "config.dir", dir.toString()).build();
    assertNull(ctx.wallet());
    assertEquals(ConfigurationState.LOCAL, ctx.state());
    // no defaults.xml: the overrides alone
    assertEquals(ConfigurationMap.from("config.dir", dir.toString(), "config.wallet", dir.toString()),
        ctx.globalSettings());
  }
}
