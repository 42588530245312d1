/*
 * These tests exercise UploadMcpTool's two calls against a mocked UploadService. startUpload
 * checks a file name and a size against a megabyte cap, asks for a token bound to the current user
 * and a fresh uuid, and returns a link with a ready curl command. getUpload looks up a resource
 * for the current user and maps it to a status. Every test runs as USERNAME with the email domain
 * property set, and both are restored afterwards. Cluster node names go into the tool's
 * clusterNodeName field by reflection, and one test runs the generated curl through /bin/sh
 * against a loopback HttpServer.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import io.melbetro.mcp.server.tool.model.UploadLinkModel;
import io.melbetro.mcp.server.tool.model.UploadStatusModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.exoplatform.commons.cluster.ClusterNodeName;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.util.ReflectionTestUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

class UploadMcpToolTest {

  private static final String USERNAME   = "john";

  /**
   * Base URL the tool puts in front of every upload link, read through DOMAIN_PROPERTY.
   */
  private static final String DOMAIN         = "https://tribe.example.org";

  /**
   * System property the tool reads for the link domain; setUp sets it and tearDown restores
   * whatever was there before.
   */
  private static final String DOMAIN_PROPERTY = "gatein.email.domain.url";

  private static final String TOKEN          = "t0k3n-AbC_xyz";

  /**
   * Bytes in one megabyte, so a configured cap of "1" means 1,048,576 bytes.
   */
  private static final long   MB             = 1024 * 1024;

  /**
   * One shared mock; each test stubs createUploadToken or getUploadResource for the arguments it
   * expects.
   */
  private final UploadService uploadService  = mock(UploadService.class);

  /**
   * Value of DOMAIN_PROPERTY before the test, where null means it was unset.
   */
  private String              previousDomain;

  @BeforeEach
  void setUp() {
    // The tool takes the owner of tokens and lookups from the current ConversationState, which is
    // why the stubs match on USERNAME.
    ConversationState.setCurrent(new ConversationState(new Identity(USERNAME)));
    previousDomain = System.getProperty(DOMAIN_PROPERTY);
    System.setProperty(DOMAIN_PROPERTY, DOMAIN);
  }

  @AfterEach
  void tearDown() {
    ConversationState.setCurrent(null);
    // The property is cleared rather than set back, because System.setProperty refuses a null
    // value.
    if (previousDomain == null) {
      System.clearProperty(DOMAIN_PROPERTY);
    } else {
      System.setProperty(DOMAIN_PROPERTY, previousDomain);
    }
  }

  // #region start_upload

  @Test
  void startUploadRefusesASizeOverTheCap() {
    // A cap of "1" allows 1,048,576 bytes, so 1,048,577 is refused and the message names the cap.
    UploadMcpTool tool = new UploadMcpTool(uploadService, "1");

    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> tool.startUpload("deck.pptx", 1 * MB + 1));
    assertTrue(refusal.getMessage().contains("1 MB"), refusal.getMessage());
    // The size check must come before any token is issued.
    verify(uploadService, never()).createUploadToken(anyString(), anyString(), anyLong());

    // Exactly the cap is fine.
    when(uploadService.createUploadToken(eq(USERNAME), anyString(), eq(1 * MB))).thenReturn(TOKEN);
    // The link echoes the requested size.
    assertEquals(1 * MB, tool.startUpload("deck.pptx", 1 * MB).size());
  }

  @Test
  void startUploadRefusesANonPositiveSize() {
    UploadMcpTool tool = new UploadMcpTool(uploadService, "200");

    // A missing, zero or negative size is refused, and no token is issued for any of them.
    assertThrows(IllegalArgumentException.class, () -> tool.startUpload("a.png", null));
    assertThrows(IllegalArgumentException.class, () -> tool.startUpload("a.png", 0L));
    assertThrows(IllegalArgumentException.class, () -> tool.startUpload("a.png", -5L));

    verify(uploadService, never()).createUploadToken(anyString(), anyString(), anyLong());
  }

  @Test
  void theCapFallsBackTo200MbOnAnUnusableValue() {
    when(uploadService.createUploadToken(eq(USERNAME), anyString(), anyLong())).thenReturn(TOKEN);
    long defaultCap = 200 * MB;

    // Null, empty, non-numeric, zero and negative settings all give the 200 MB default, which is
    // 209,715,200 bytes.
    for (String unusable : new String[] { null, "", "abc", "0", "-3" }) {
      UploadMcpTool tool = new UploadMcpTool(uploadService, unusable);

      // Exactly the default cap is allowed; one byte more is refused.
      assertEquals(defaultCap, tool.startUpload("a.png", defaultCap).size(), String.valueOf(unusable));
      assertThrows(IllegalArgumentException.class,
                   () -> tool.startUpload("a.png", defaultCap + 1),
                   String.valueOf(unusable));
    }

    // A value with spaces around it still counts: 5 MB stays 5 MB.
    UploadMcpTool five = new UploadMcpTool(uploadService, " 5 ");
    // " 5 " is read as 5, so 5,242,881 bytes is one byte too many.
    assertThrows(IllegalArgumentException.class, () -> five.startUpload("a.png", 5 * MB + 1));
  }

  @Test
  void theCapFallsBackToThePlatformUploadLimit() throws Exception {
    // Reads the @Value placeholder on the constructor's second parameter:
    // melbetro.mcp.upload.maxSizeInMB, then exo.uploadLimit, then 200.
    Value value = UploadMcpTool.class.getConstructor(UploadService.class, String.class)
                                     .getParameters()[1]
                                     .getAnnotation(Value.class);
    assertEquals("${melbetro.mcp.upload.maxSizeInMB:${exo.uploadLimit:200}}", value.value());
  }

  @Test
  void startUploadRefusesAnUnsafeName() {
    UploadMcpTool tool = new UploadMcpTool(uploadService, "200");

    // The list covers path separators, single and double quotes, newline and NUL, blank or null
    // names, the dot names and a 256-character name. The name ends up inside a quoted shell
    // argument and a quoted filename.
    String[] unsafeNames = { "dir/a.png", "dir\\a.png", "it's.png", "a\"b.png", "a\nb.png", "a\0.png",
                             "", "  ", null, ".", "..", "x".repeat(256) };
    for (String name : unsafeNames) {
      assertThrows(IllegalArgumentException.class, () -> tool.startUpload(name, 10L), String.valueOf(name));
    }
    verify(uploadService, never()).createUploadToken(anyString(), anyString(), anyLong());
  }

  @Test
  void startUploadIssuesTheTokenForTheCurrentUserAndReturnsTheLink() {
    UploadMcpTool tool = new UploadMcpTool(uploadService, "200");
    ArgumentCaptor<String> uploadId = ArgumentCaptor.forClass(String.class);
    // Captures the uploadId the tool generated, so it can be compared with the one in the link.
    when(uploadService.createUploadToken(eq(USERNAME), uploadId.capture(), eq(1234L))).thenReturn(TOKEN);

    // Surrounding spaces are trimmed, while the inner spaces and parentheses are kept in the
    // filename.
    UploadLinkModel link = tool.startUpload(" chart (v2).png ", 1234L);

    // The id the token was issued for is the one returned, and it is a real uuid.
    assertEquals(uploadId.getValue(), link.uploadId());
    // Parsing the id back through UUID.fromString gives the same text, which shows the id is in
    // canonical uuid form.
    assertEquals(uploadId.getValue(), UUID.fromString(link.uploadId()).toString());
    assertEquals(DOMAIN + "/portal/upload?action=upload&uploadId=" + link.uploadId(), link.uploadUrl());
    // The token goes in a single-quoted Authorization header and the filename in double quotes
    // inside the single-quoted -F argument. The <path-to-file> placeholder is left for the caller
    // to fill in.
    assertEquals("curl -sS -H 'Authorization: Bearer " + TOKEN
                     + "' -F 'file=@<path-to-file>;filename=\"chart (v2).png\"' '" + link.uploadUrl() + "'",
                 link.curlCommand());
    assertEquals(1234L, link.size());
    // The link advertises a 300-second lifetime.
    assertEquals(300L, link.expiresInSeconds());
    assertTrue(link.nextStep().contains("upload_id"), link.nextStep());
    assertTrue(link.fallback().contains("image_base64"), link.fallback());
  }

  @Test
  void theCurlCommandSendsTheFileAsTheUploadEndpointExpects(@TempDir Path folder) throws Exception {
    // Assumptions skip the test instead of failing it on machines without a shell or curl.
    assumeTrue(new File("/bin/sh").canExecute(), "no /bin/sh");
    assumeTrue(hasCurl(), "no curl");

    // The handler runs on the server's thread, so the values it records are kept in a concurrent
    // map.
    Map<String, String> received = new ConcurrentHashMap<>();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Port 0 takes any free port on the loopback address.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      received.put("method", exchange.getRequestMethod());
      received.put("uri", exchange.getRequestURI().toString());
      // String.valueOf turns a missing header into "null", which the cookie assertion below relies
      // on.
      received.put("authorization", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      received.put("contentType", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
      received.put("contentLength", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Length")));
      received.put("cookie", String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
      body.write(exchange.getRequestBody().readAllBytes());

      // A fixed JSON reply; curl prints it, so the output check can see the status.
      byte[] answer = "{\"status\":\"uploaded\",\"size\":5}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    try {
      // The link points to this test server.
      System.setProperty(DOMAIN_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
      UploadMcpTool tool = new UploadMcpTool(uploadService, "200");
      // Size 5 matches the five bytes of "HELLO" written below.
      when(uploadService.createUploadToken(eq(USERNAME), anyString(), eq(5L))).thenReturn(TOKEN);
      Path file = folder.resolve("deck.bin");
      Files.write(file, "HELLO".getBytes(StandardCharsets.UTF_8));

      // Once without a cluster node, once with one.
      for (String nodeName : new String[] { null, "node-1.a_b" }) {
        received.clear();
        body.reset();
        // A null field means no cluster at all, as opposed to a node name that is merely blank.
        ReflectionTestUtils.setField(tool, "clusterNodeName", nodeName == null ? null : clusterNode(nodeName));

        // The spaces, parentheses and '&' in this name would break an unquoted shell argument.
        UploadLinkModel link = tool.startUpload("chart (v2) & co.png", 5L);
        String output = runCurl(link, file);

        assertEquals("POST", received.get("method"));
        assertEquals("/portal/upload?action=upload&uploadId=" + link.uploadId(), received.get("uri"));
        assertEquals("Bearer " + TOKEN, received.get("authorization"));
        assertTrue(received.get("contentType").startsWith("multipart/form-data"), received.get("contentType"));
        // The body arrived whole.
        assertEquals(String.valueOf(body.size()), received.get("contentLength"));
        // The routing cookie is sent only when a node is named.
        assertEquals(nodeName == null ? "null" : "JSESSIONID=upload." + nodeName, received.get("cookie"));

        // Spaces, parentheses and '&' in the name reach the server intact.
        String sent = body.toString(StandardCharsets.UTF_8);
        assertTrue(sent.contains("name=\"file\"; filename=\"chart (v2) & co.png\""), sent);
        assertTrue(sent.contains("HELLO"), sent);
        assertTrue(output.contains("\"status\":\"uploaded\""), output);
      }
    } finally {
      server.stop(0);
    }
  }

  /**
   * Runs the link's curl command through sh, so that its quoting is read exactly as a user's shell
   * would read it. It returns stdout and stderr together and fails unless curl exits 0 within 30
   * seconds.
   */
  private static String runCurl(UploadLinkModel link, Path file) throws Exception {
    // The placeholder gets the path of a file the test wrote: the command is
    // otherwise exactly the one in the link.
    ProcessBuilder shell = new ProcessBuilder("/bin/sh", "-c",
                                              link.curlCommand().replace("<path-to-file>", file.toString()));
    // The upload must reach the local server directly, whatever proxy the
    // environment sets.
    for (String proxy : new String[] { "http_proxy", "HTTP_PROXY", "https_proxy", "HTTPS_PROXY",
                                       "all_proxy", "ALL_PROXY" }) {
      shell.environment().remove(proxy);
    }
    // "*" exempts every host from any proxy that curl might still pick up from its configuration.
    shell.environment().put("NO_PROXY", "*");
    shell.environment().put("no_proxy", "*");
    // Stderr is merged into the output so curl's error text shows in the assertion message. The
    // output is read before waitFor, so a full pipe cannot stall curl.
    Process curl = shell.redirectErrorStream(true).start();
    String output = new String(curl.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(curl.waitFor(30, TimeUnit.SECONDS), "curl did not finish");
    assertEquals(0, curl.exitValue(), output);
    return output;
  }

  @Test
  void aClusterNodeAddsItsRoutingCookieAndOnlyThere() {
    UploadMcpTool tool = new UploadMcpTool(uploadService, "200");
    when(uploadService.createUploadToken(eq(USERNAME), anyString(), anyLong())).thenReturn(TOKEN);
    // Expected command when no node is set: no -b option. The URL and closing quote are appended
    // for each link.
    String single = "curl -sS -H 'Authorization: Bearer " + TOKEN + "' -F 'file=@<path-to-file>;filename=\"a.png\"' '";

    // No node name: there is nothing to pin.
    for (String blank : new String[] { null, "", "  " }) {
      ReflectionTestUtils.setField(tool, "clusterNodeName", blank == null ? null : clusterNode(blank));
      UploadLinkModel link = tool.startUpload("a.png", 10L);
      assertEquals(single + link.uploadUrl() + "'", link.curlCommand(), String.valueOf(blank));
    }

    // Clustered: the upload is held by the node that issued the token, so the curl
    // has to reach that same node.
    ReflectionTestUtils.setField(tool, "clusterNodeName", clusterNode("node-2"));
    UploadLinkModel link = tool.startUpload("a.png", 10L);
    // The -b cookie option sits between the header and -F, and its value is "JSESSIONID=upload."
    // followed by the node name.
    assertEquals("curl -sS -H 'Authorization: Bearer " + TOKEN
                     + "' -b 'JSESSIONID=upload.node-2' -F 'file=@<path-to-file>;filename=\"a.png\"' '" + link.uploadUrl()
                     + "'", link.curlCommand());
    // The next step tells that the upload is valid only on the issuing server.
    assertTrue(link.nextStep().contains("only on the server that issued it"), link.nextStep());
  }

  @Test
  void aHostileClusterNodeNameIsRefusedBeforeAnyToken() {
    UploadMcpTool tool = new UploadMcpTool(uploadService, "200");

    // Substituted into a shell command: each of these could end the cookie argument
    // and run what follows.
    for (String hostile : new String[] { "n1'; rm -rf ~; '", "n1 n2", "n\"1", "n1$(id)", "n1/x", "x".repeat(65) }) {
      ReflectionTestUtils.setField(tool, "clusterNodeName", clusterNode(hostile));
      IllegalStateException refusal = assertThrows(IllegalStateException.class,
                                                   () -> tool.startUpload("a.png", 10L),
                                                   hostile);
      // The refused name is not echoed back.
      assertTrue(!refusal.getMessage().contains(hostile), refusal.getMessage());
    }
    // The node name is checked before the token is requested, so no token is ever issued with a
    // refused name.
    verify(uploadService, never()).createUploadToken(anyString(), anyString(), anyLong());
  }

  /**
   * Returns a mock whose getNodeName gives back exactly the given string, including blank ones.
   */
  private static ClusterNodeName clusterNode(String nodeName) {
    ClusterNodeName clusterNodeName = mock(ClusterNodeName.class);
    when(clusterNodeName.getNodeName()).thenReturn(nodeName);
    return clusterNodeName;
  }

  /**
   * Probes for curl with "curl --version": a missing binary raises IOException and yields false,
   * and an interruption restores the interrupt flag.
   */
  private static boolean hasCurl() {
    try {
      Process probe = new ProcessBuilder("curl", "--version").redirectErrorStream(true).start();
      // The probe's output is drained so it cannot block on a full pipe before exiting.
      probe.getInputStream().readAllBytes();
      return probe.waitFor(10, TimeUnit.SECONDS) && probe.exitValue() == 0;
    } catch (IOException e) {
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  @Test
  void eachLinkHasItsOwnUploadId() {
    UploadMcpTool tool = new UploadMcpTool(uploadService, "200");
    when(uploadService.createUploadToken(eq(USERNAME), anyString(), anyLong())).thenReturn(TOKEN);

    String first = tool.startUpload("a.png", 10L).uploadId();
    String second = tool.startUpload("a.png", 10L).uploadId();

    // Two calls with the same name and size still get different uuids.
    assertTrue(!first.equals(second), first);
  }

  @Test
  void theLinkSerializesInSnakeCase() {
    UploadMcpTool tool = new UploadMcpTool(uploadService, "200");
    when(uploadService.createUploadToken(eq(USERNAME), anyString(), anyLong())).thenReturn(TOKEN);

    // A default JsonMapper has no naming strategy, so the snake_case names must come from the
    // model type itself.
    JsonNode json = JsonMapper.builder().build().valueToTree(tool.startUpload("a.png", 10L));

    for (String field : new String[] { "upload_id", "upload_url", "curl_command", "size", "expires_in_seconds",
                                       "next_step", "fallback" }) {
      assertTrue(json.has(field), field + " in " + json);
    }
  }

  // #endregion

  // #region get_upload

  @Test
  void getUploadIsOwnerCheckedAndReportsAnUnknownId() {
    UploadMcpTool tool = new UploadMcpTool(uploadService, "200");
    // A resource that belongs to someone else is indistinguishable from one that
    // does not exist: the owner check lives in UploadService.
    UploadResource someoneElses = uploaded("other-id", null);
    when(uploadService.getUploadResource("other-id")).thenReturn(someoneElses);

    // The id is trimmed both for the lookup and in the reported status.
    UploadStatusModel status = tool.getUpload(" other-id ");

    assertEquals("unknown", status.status());
    assertEquals("other-id", status.uploadId());
    assertEquals("No upload with this upload_id is held on this server for you: it may have expired, "
                     + "already been used by a tool, or been sent to another server node. Call start_upload again, "
                     + "run its curl command, then pass the new upload_id.",
                 status.message());
    // An unknown upload carries no size.
    assertNull(status.size());
    // The owner is the tool user.
    verify(uploadService).getUploadResource("other-id", USERNAME);
    verify(uploadService, never()).getUploadResource("other-id");

    // A blank id is refused outright.
    assertThrows(IllegalArgumentException.class, () -> tool.getUpload(" "));
  }

  @Test
  void getUploadReportsEachStatus(@TempDir Path folder) throws Exception {
    UploadMcpTool tool = new UploadMcpTool(uploadService, "200");
    Path file = folder.resolve("stored.bin");
    // The file holds 42 zero bytes; a finished upload reports the length of its stored file.
    Files.write(file, new byte[42]);
    when(uploadService.getUploadResource("done", USERNAME)).thenReturn(uploaded("done", file.toString()));

    UploadResource failed = new UploadResource("failed", "x.png");
    // Status 2 is reported as "failed".
    failed.setStatus(2);
    when(uploadService.getUploadResource("failed", USERNAME)).thenReturn(failed);

    UploadResource receiving = new UploadResource("receiving", "x.png");
    // Status 0 is reported as "uploading", with the size taken from the bytes received so far (7
    // here).
    receiving.setStatus(0);
    receiving.addUploadedBytes(7);
    when(uploadService.getUploadResource("receiving", USERNAME)).thenReturn(receiving);

    UploadStatusModel done = tool.getUpload("done");
    assertEquals("uploaded", done.status());
    assertEquals(42L, done.size());
    // The file name and mime type come from the resource.
    assertEquals("chart.png", done.fileName());
    assertEquals("image/png", done.mimeType());
    assertNull(done.message());

    assertEquals("failed", tool.getUpload("failed").status());

    UploadStatusModel inProgress = tool.getUpload("receiving");
    assertEquals("uploading", inProgress.status());
    assertEquals(7L, inProgress.size());
  }

  /**
   * Builds a finished resource: status 1, "chart.png", image/png, with an optional store location
   * that may be null.
   */
  private static UploadResource uploaded(String uploadId, String storeLocation) {
    UploadResource resource = new UploadResource(uploadId, "chart.png");
    resource.setMimeType("image/png");
    resource.setStoreLocation(storeLocation);
    resource.setStatus(1);
    return resource;
  }

  // #endregion

}
