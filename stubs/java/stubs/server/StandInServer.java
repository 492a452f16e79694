/*
 * A stand-in for the app's GraphQL account backend and its first-party analytics collector,
 * written for this project. It answers, over real HTTP on 127.0.0.1, only the seven operations
 * the app sends (PasswordLogin, CreateUserAndLogin, RedeemLinkLoginToken, CreateLinkLogin,
 * FirebaseToken, User, ValidateEmailAddress), keeping accounts in memory, and it keeps the event
 * posts it receives so a run can read them back.
 */
package stubs.server;

import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInServer {
  public static final String GRAPHQL_PATH = "/graphql";
  public static final String EVENTS_PATH = "/events";
  private static final String ID_TOKEN_PREFIX = "id-token:";

  private static class Account {
    String uid;
    String email;
    String password;
    String firstName;
    String accessToken;
  }

  private final Map<String, Account> accountsByEmail = new HashMap<>();
  private final Map<String, Account> accountsByAccessToken = new HashMap<>();
  private final Map<String, Account> linkLoginTokens = new HashMap<>();
  private final Map<String, String> sentLinkLoginTokens = new HashMap<>();
  private final List<String> events = new ArrayList<>();
  private HttpServer server;
  private String baseUrl;

  /** Starts a server on a free port of 127.0.0.1. */
  public static StandInServer start() throws IOException {
    StandInServer stand = new StandInServer();
    stand.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    stand.server.createContext(GRAPHQL_PATH, exchange -> {
      try {
        stand.graphql(exchange);
      } catch (JSONException e) {
        throw new IOException(e);
      }
    });
    stand.server.createContext(EVENTS_PATH, stand::event);
    stand.server.start();
    stand.baseUrl = "http://127.0.0.1:" + stand.server.getAddress().getPort();
    return stand;
  }

  /** e.g. http://127.0.0.1:PORT */
  public String getBaseUrl() {
    return baseUrl;
  }

  public String getGraphqlUrl() {
    return baseUrl + GRAPHQL_PATH;
  }

  public String getEventsUrl() {
    return baseUrl + EVENTS_PATH;
  }

  public void stop() {
    server.stop(0);
  }

  /** Adds an existing account, as if made earlier, and returns its access token. */
  public synchronized String addAccount(String email, String password, String firstName) {
    return createAccount(UUID.randomUUID().toString(), email, password, firstName).accessToken;
  }

  /** The last link-login token issued for this address, i.e. the one the email would carry. */
  public synchronized String sentLinkLoginToken(String email) {
    return sentLinkLoginTokens.get(email);
  }

  /** The bodies of the event posts received so far, in order. */
  public synchronized List<String> receivedEvents() {
    return new ArrayList<>(events);
  }

  private synchronized void event(HttpExchange exchange) throws IOException {
    events.add(read(exchange));
    respond(exchange, "{}");
  }

  private synchronized void graphql(HttpExchange exchange) throws IOException, JSONException {
    JSONObject request = new JSONObject(read(exchange));
    // The answer is picked by operationName alone and the request's query text is never read, so
    // each reply carries the fixed fields written below whatever the request selects, where a
    // GraphQL server would run the query and return just the fields it asks for.
    String operation = request.getString("operationName");
    JSONObject variables = request.optJSONObject("variables");
    Account caller = accountsByAccessToken.get(accessToken(exchange));
    JSONObject data = new JSONObject();
    JSONArray errors = new JSONArray();
    switch (operation) {
      case "PasswordLogin":
        data.put("passwordLogin", passwordLogin(variables.getJSONObject("input"), errors));
        break;
      case "CreateUserAndLogin":
        data.put("createUser", createUser(variables.getJSONObject("createUserInput"), errors));
        data.put("passwordLogin", passwordLogin(variables.getJSONObject("passwordLoginInput"), errors));
        break;
      case "RedeemLinkLoginToken":
        data.put("redeemLinkLoginToken", redeemLinkLoginToken(variables.getJSONObject("input"), errors));
        break;
      case "CreateLinkLogin":
        data.put("createLinkLogin", createLinkLogin(variables.getJSONObject("input")));
        break;
      case "FirebaseToken":
        data.put("firebaseToken", firebaseToken(caller, errors));
        break;
      case "User":
        data.put("user", user(caller, errors));
        break;
      case "ValidateEmailAddress":
        data.put("validateEmailAddress", validateEmailAddress(variables.getJSONObject("input")));
        break;
      default:
        errors.put(new JSONObject().put("message", "unknown operation " + operation));
    }
    JSONObject response = new JSONObject().put("data", data);
    if (errors.length() > 0) {
      response.put("errors", errors);
    }
    respond(exchange, response.toString());
  }

  private Object passwordLogin(JSONObject input, JSONArray errors) throws JSONException {
    Account account = accountsByEmail.get(input.getString("emailAddress"));
    if (account == null || !account.password.equals(input.getString("password"))) {
      return error(errors, "failed to password login", "passwordLogin");
    }
    return new JSONObject()
        .put("__typename", "PasswordLoginPayload")
        .put("firebaseToken", FirebaseAuth.createCustomToken(account.uid))
        .put("accessToken", account.accessToken)
        .put("firstAnonymousUid", account.uid);
  }

  private Object createUser(JSONObject input, JSONArray errors) throws JSONException {
    String email = input.getString("emailAddress");
    if (accountsByEmail.containsKey(email)) {
      return error(errors, "email address already taken", "createUser");
    }
    createAccount(uidOf(input.getString("anonymousUidToken")), email,
        input.getString("password"), input.getString("firstName"));
    return new JSONObject().put("__typename", "User");
  }

  private Object redeemLinkLoginToken(JSONObject input, JSONArray errors) throws JSONException {
    Account account = linkLoginTokens.remove(input.getString("linkLoginToken"));
    if (account == null) {
      return error(errors, "invalid link login token", "redeemLinkLoginToken");
    }
    return new JSONObject()
        .put("__typename", "RedeemLinkLoginTokenPayload")
        .put("accessToken", account.accessToken)
        .put("firebaseToken", FirebaseAuth.createCustomToken(account.uid))
        .put("firstAnonymousUid", account.uid);
  }

  private Object createLinkLogin(JSONObject input) throws JSONException {
    String email = input.getString("emailAddress");
    Account account = accountsByEmail.get(email);
    if (account != null) {
      String token = UUID.randomUUID().toString();
      linkLoginTokens.put(token, account);
      sentLinkLoginTokens.put(email, token);
    }
    return new JSONObject()
        .put("__typename", "CreateLinkLoginPayload")
        .put("success", account != null);
  }

  private Object firebaseToken(Account caller, JSONArray errors) throws JSONException {
    if (caller == null) {
      return error(errors, "not authenticated", "firebaseToken");
    }
    return new JSONObject()
        .put("__typename", "FirebaseTokenPayload")
        .put("token", FirebaseAuth.createCustomToken(caller.uid))
        .put("firstAnonymousUid", caller.uid);
  }

  private Object user(Account caller, JSONArray errors) throws JSONException {
    if (caller == null) {
      return error(errors, "not authenticated", "user");
    }
    return new JSONObject()
        .put("__typename", "User")
        .put("id", caller.uid)
        .put("firstName", caller.firstName)
        .put("emailAddress", caller.email)
        .put("hasPremiumAccessTo", new JSONArray());
  }

  private Object validateEmailAddress(JSONObject input) throws JSONException {
    boolean taken = accountsByEmail.containsKey(input.getString("emailAddress"));
    return new JSONObject()
        .put("__typename", "EmailAddressValidation")
        .put("valid", !taken)
        .put("validationFailureCode", taken ? "ADDRESS_ALREADY_TAKEN" : JSONObject.NULL);
  }

  private Account createAccount(String uid, String email, String password, String firstName) {
    Account account = new Account();
    account.uid = uid;
    account.email = email;
    account.password = password;
    account.firstName = firstName;
    account.accessToken = UUID.randomUUID().toString();
    accountsByEmail.put(email, account);
    accountsByAccessToken.put(account.accessToken, account);
    return account;
  }

  /** A GraphQL field error; the field itself answers null. */
  private static Object error(JSONArray errors, String message, String field)
      throws JSONException {
    errors.put(new JSONObject().put("message", message).put("path", new JSONArray().put(field)));
    return JSONObject.NULL;
  }

  /**
   * The uid a Firebase stand-in ID token names ("id-token:<uid>", see FirebaseAuth), so a new
   * account keeps the anonymous uid it was made from; without one it gets a fresh uid.
   */
  private static String uidOf(String idToken) {
    return idToken.startsWith(ID_TOKEN_PREFIX)
        ? idToken.substring(ID_TOKEN_PREFIX.length()) : UUID.randomUUID().toString();
  }

  /** The account token from "Authorization: OAuth <accessToken>". */
  private static String accessToken(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    return header != null && header.startsWith("OAuth ") ? header.substring(6) : null;
  }

  private static String read(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void respond(HttpExchange exchange, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
