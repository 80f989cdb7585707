/*
 * Stand-in for the app's web service, which can't be had here: a small working replacement
 * written from its callers (AuthActivity and MainActivity). It serves POST /Base/CreateUser,
 * /Base/ValidateUser, /Base/ResetPassword and /Base/ConfirmEmail on 127.0.0.1:7001 and keeps
 * the accounts in memory. The real service e-mails the confirmation code; this one prints the
 * e-mail and the code on its standard output instead.
 */
package webservice;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import uz.bilimdon.android.CryptoHandler;

/**
 * Dispatches each request under /Base/ by the last path segment to one handler, and unknown names
 * get an empty 404. The body's "user" field holds a JSON text of encrypted fields. These are
 * decrypted with whichever of the two keys decrypts the UserName value, or the Email value when
 * there is no UserName. That key choice also picks the branch taken in ConfirmEmail and
 * ValidateUser. A body that can't be parsed or decrypted still gets a 200 answer with a quoted
 * error string.
 */
public class WebServiceStub {

    // the key strings of the two callers: AuthActivity's and MainActivity's
    static final String AUTH_KEY = "CRYPTO_KEY_PLACEHOLDER";
    static final String CONSOLE_KEY = "YOUR_ENCRYPTION_KEY";
    static final String CODE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static class Account {
        String userName, email, password, code, token, device;
        boolean confirmed;
    }

    final Map<String, Account> accounts = new HashMap<String, Account>(); // by user name
    final SecureRandom random = new SecureRandom();
    final Gson gson = new Gson();

    public static void main(String[] args) throws IOException {
        serve();
        System.out.println("Web service stand-in: http://127.0.0.1:7001/Base/");
    }

    public static HttpServer serve() throws IOException {
        WebServiceStub stub = new WebServiceStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 7001), 0);
        server.createContext("/Base/", stub::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/Base/".length());
        String answer;
        try {
            Request request = new Request(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (method.equals("CreateUser")) answer = createUser(request);
            else if (method.equals("ConfirmEmail")) answer = confirmEmail(request);
            else if (method.equals("ValidateUser")) answer = validateUser(request);
            else if (method.equals("ResetPassword")) answer = resetPassword(request);
            else answer = null;
        } catch (Exception e) {
            answer = quoted(method.equals("CreateUser") ? ".2." : "request can't be read");
        }

        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String createUser(Request request) throws Exception {
        String userName = request.plain("UserName");
        String email = request.plain("Email");
        String password = request.prefixed("Password");
        if (userName.isEmpty()) return quoted(".11.");
        if (email.isEmpty()) return quoted(".12.");
        if (password.isEmpty()) return quoted(".13.");
        if (accounts.containsKey(userName)) return quoted(".21.");
        if (findByEmail(email) != null) return quoted(".22.");

        Account account = new Account();
        account.userName = userName;
        account.email = email;
        account.password = password;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++)
            code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        account.code = code.toString();
        accounts.put(userName, account);

        System.out.println("E-mail to " + email + ": confirmation code " + account.code);
        return quoted(".1.");
    }

    String confirmEmail(Request request) throws Exception {
        if (request.key.equals(AUTH_KEY)) {
            Account account = accounts.get(request.plain("UserName"));
            if (account == null) return quoted("invalid user");
            if (!account.code.equals(request.prefixed("Password"))) return quoted("token is invalid");
            account.confirmed = true;
            account.device = request.prefixed("DeviceUniqueID");
            account.token = UUID.randomUUID().toString().replace("-", "");
            return quoted(".1." + account.token);
        }

        Account account = findByEmail(request.plain("Email"));
        if (account == null || !account.code.equals(request.prefixed("Password"))) return quoted("token is invalid");
        account.confirmed = true;
        if (account.token == null) account.token = UUID.randomUUID().toString().replace("-", "");
        return quoted("");
    }

    String validateUser(Request request) throws Exception {
        Account account = accounts.get(request.plain("UserName"));
        if (request.key.equals(AUTH_KEY)) {
            boolean valid = account != null && account.confirmed
                    && request.prefixed("Password").equals(account.token)
                    && request.prefixed("DeviceUniqueID").equals(account.device);
            return quoted(valid ? "" : "invalid user");
        }

        if (account == null || !account.password.equals(request.prefixed("Password"))) return quoted("");
        if (!account.confirmed) return quoted("email is not confirmed");
        return String.format("%04d", random.nextInt(10000)) + CryptoHandler.encrypt(account.token, request.key);
    }

    String resetPassword(Request request) throws Exception {
        Account account = accounts.get(request.plain("UserName"));
        if (account == null || !account.email.equals(request.plain("Email"))) return quoted("invalid user");
        if (!account.confirmed) return quoted("email is not confirmed");
        account.password = request.prefixed("Password");
        return quoted("");
    }

    Account findByEmail(String email) {
        for (Account account : accounts.values())
            if (account.email.equalsIgnoreCase(email)) return account;
        return null;
    }

    String quoted(String text) {
        return gson.toJson(text);
    }

    // {"user": "<JSON text of the fields>"}, the fields encrypted under the caller's key
    class Request {
        final JsonObject fields;
        final String key;

        Request(String body) throws Exception {
            fields = JsonParser.parseString(JsonParser.parseString(body).getAsJsonObject().get("user").getAsString()).getAsJsonObject();
            String probe = raw(fields.has("UserName") ? "UserName" : "Email");
            key = fits(probe, AUTH_KEY) ? AUTH_KEY : CONSOLE_KEY;
        }

        boolean fits(String cipherText, String key) {
            try {
                CryptoHandler.decrypt(cipherText, key);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        String raw(String name) {
            JsonElement value = fields.get(name);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        }

        String plain(String name) throws Exception {
            String value = raw(name);
            return value.isEmpty() ? "" : CryptoHandler.decrypt(value, key);
        }

        // Password and DeviceUniqueID carry a 4-digit prefix before the cipher text
        String prefixed(String name) throws Exception {
            String value = raw(name);
            return value.length() <= 4 ? "" : CryptoHandler.decrypt(value.substring(4), key);
        }
    }
}
