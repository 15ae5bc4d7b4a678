/*
 * Stub server for tests and the start command: a plain stand-in for the identity server's two
 * OAuth 2 / OpenID Connect endpoints that the app's AppAuth code builds from
 * GetIDsParameters.BaseURL (StubServer.idsUrl(), ".../ids/"): no sign-in page is rebuilt.
 * - GET  {ids}connect/authorize: the browser step. It checks client_id (the configured hybrid
 *   client or "native_client_implicit"), redirect_uri (one of the configured ones) and the tenant
 *   in acr_values, signs in the user named by login_hint (or the configured default user), issues
 *   what response_type asks for (code, token, id_token; the code remembers the PKCE challenge and
 *   redirect URI) and answers 200 with a short text whose line "redirect: <uri>" is the callback
 *   URI carrying code, access_token, token_type, expires_in, id_token, scope and state as query
 *   parameters (the host hands it to the app as the browser would). Bad requests answer 400 text.
 * - POST {ids}connect/token: a form post, grant_type authorization_code (code, redirect_uri,
 *   code_verifier, client_id, client_secret) or refresh_token (refresh_token, client_id,
 *   client_secret); client credentials may also come as HTTP Basic. Answers JSON
 *   {access_token, token_type "Bearer", expires_in, refresh_token, id_token, scope}, or 400
 *   {"error":"invalid_grant"|"invalid_request"|"unsupported_grant_type"} / 401
 *   {"error":"invalid_client"}.
 * Access tokens and id tokens issued here are remembered by StubData, so SOAP calls carrying them
 * as <AccessToken> are accepted until they expire. The id token is a JWT signed with HS256 by the
 * client secret.
 */
package com.pelbefen.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IdentityHandler implements HttpHandler {

    /** The path the handler is registered under. */
    public static final String PATH = "/ids/";
    public static final String AUTHORIZE = "connect/authorize";
    public static final String TOKEN = "connect/token";
    /** The client id the app uses for the implicit flow. */
    public static final String IMPLICIT_CLIENT = "native_client_implicit";

    private final StubServer server;
    private final Gson gson = new Gson();

    public IdentityHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String rest = path.startsWith(PATH) ? path.substring(PATH.length()) : "";
            if (AUTHORIZE.equals(rest) && "GET".equals(exchange.getRequestMethod())) {
                authorize(exchange);
            } else if (TOKEN.equals(rest) && "POST".equals(exchange.getRequestMethod())) {
                token(exchange);
            } else if (AUTHORIZE.equals(rest) || TOKEN.equals(rest)) {
                // The 405 answer sets no Allow header, which HTTP requires of a 405 from a real
                // origin server.
                sendText(exchange, 405, "Method not allowed");
            } else {
                sendText(exchange, 404, "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Authorization endpoint
    // ------------------------------------------------------------------------------------------

    private void authorize(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        StubData data = server.data();
        StubData.IdsSettings ids = data.ids();
        if (!ids.enabled) {
            // Every refusal in this method is answered as a 400 text page, even when the
            // redirect_uri is acceptable; an OAuth 2 authorization endpoint instead sends such
            // errors back to a valid redirect URI as error and error_description query parameters.
            sendText(exchange, 400, "The identity server is not enabled.");
            return;
        }
        String clientId = query.getOrDefault("client_id", "");
        if (!clientId.equals(ids.clientId) && !clientId.equals(IMPLICIT_CLIENT)) {
            sendText(exchange, 400, "Unknown client_id '" + clientId + "'.");
            return;
        }
        String redirectUri = query.getOrDefault("redirect_uri", "");
        // With no redirect URIs configured, any redirect_uri passes, the empty one included; an
        // OAuth 2 server holds the value against the redirect URIs registered for the client.
        if (!ids.redirectUris.isEmpty() && !ids.redirectUris.contains(redirectUri)) {
            sendText(exchange, 400, "The redirect_uri '" + redirectUri + "' is not registered.");
            return;
        }
        String acr = query.getOrDefault("acr_values", "");
        String tenant = null;
        for (String value : acr.split(" ")) {
            if (value.startsWith("tenant:")) {
                tenant = value.substring("tenant:".length());
            }
        }
        if (tenant != null && !tenant.equals(ids.tenantId)) {
            sendText(exchange, 400, "Unknown tenant '" + tenant + "'.");
            return;
        }
        String responseType = " " + query.getOrDefault("response_type", "") + " ";
        if (!responseType.contains(" code ") && !responseType.contains(" token ") && !responseType.contains(" id_token ")) {
            sendText(exchange, 400, "Unsupported response_type '" + responseType.trim() + "'.");
            return;
        }
        String userName = query.getOrDefault("login_hint", ids.defaultUser);
        StubData.User user = data.user(userName);
        if (user == null) {
            sendText(exchange, 400, "Unknown user '" + userName + "'.");
            return;
        }
        String scope = query.getOrDefault("scope", "openid");
        String nonce = query.get("nonce");

        Map<String, String> answer = new LinkedHashMap<>();
        if (responseType.contains(" code ")) {
            StubData.AuthorizationCode code = data.issueAuthorizationCode(user.userName, clientId, redirectUri,
                    query.get("code_challenge"), query.getOrDefault("code_challenge_method", "plain"), nonce, scope);
            answer.put("code", code.value);
        }
        if (responseType.contains(" token ")) {
            StubData.Token token = data.issueAccessToken(user.userName, clientId);
            answer.put("access_token", token.value);
            answer.put("token_type", "Bearer");
            answer.put("expires_in", Integer.toString(ids.accessTokenLifetimeSeconds));
        }
        if (responseType.contains(" id_token ")) {
            answer.put("id_token", idToken(data, ids, user, clientId, nonce));
        }
        answer.put("scope", scope);
        if (query.containsKey("state")) {
            answer.put("state", query.get("state"));
        }
        // Every issued value, access_token and id_token included, goes into the query of the
        // callback URI; OAuth 2 implicit answers, and by default OpenID Connect answers that
        // contain a token or an id_token, carry them in the URI fragment instead.
        StringBuilder callback = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> entry : answer.entrySet()) {
            if (!first) {
                callback.append('&');
            }
            first = false;
            callback.append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        sendText(exchange, 200, "Sign-in stand-in: " + user.userName + " (client " + user.client + ") signed in to tenant "
                + ids.tenantId + ".\nredirect: " + callback + "\n");
    }

    // ------------------------------------------------------------------------------------------
    // Token endpoint
    // ------------------------------------------------------------------------------------------

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        StubData data = server.data();
        StubData.IdsSettings ids = data.ids();

        String clientId = form.get("client_id");
        String clientSecret = form.get("client_secret");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    clientId = URLDecoder.decode(pair.substring(0, colon), StandardCharsets.UTF_8);
                    clientSecret = URLDecoder.decode(pair.substring(colon + 1), StandardCharsets.UTF_8);
                }
            } catch (IllegalArgumentException e) {
                sendError(exchange, 401, "invalid_client", "The Basic credentials cannot be read.");
                return;
            }
        }
        if (!ids.enabled || clientId == null || !clientId.equals(ids.clientId)) {
            sendError(exchange, 401, "invalid_client", "Unknown client.");
            return;
        }
        if (ids.clientSecret != null && !ids.clientSecret.isEmpty() && !ids.clientSecret.equals(clientSecret)) {
            sendError(exchange, 401, "invalid_client", "The client secret is wrong.");
            return;
        }

        String grantType = form.getOrDefault("grant_type", "");
        String userName;
        String scope;
        String nonce = null;
        String refreshToken;
        if ("authorization_code".equals(grantType)) {
            String code = form.get("code");
            if (code == null || code.isEmpty()) {
                sendError(exchange, 400, "invalid_request", "The code is missing.");
                return;
            }
            StubData.AuthorizationCode issued = data.redeemAuthorizationCode(code, clientId, form.get("redirect_uri"),
                    form.get("code_verifier"));
            if (issued == null) {
                sendError(exchange, 400, "invalid_grant", "The code is not valid.");
                return;
            }
            userName = issued.userName;
            scope = issued.scope;
            nonce = issued.nonce;
            refreshToken = scope != null && scope.contains("offline_access")
                    ? data.issueRefreshToken(userName, clientId).value : null;
        } else if ("refresh_token".equals(grantType)) {
            StubData.Token issued = data.refreshToken(form.get("refresh_token"), clientId);
            if (issued == null || data.user(issued.userName) == null) {
                sendError(exchange, 400, "invalid_grant", "The refresh token is not valid.");
                return;
            }
            userName = issued.userName;
            // When the refresh request names no scope, the answer gets this fixed scope, not the
            // one first granted with the code; OAuth 2 treats an omitted scope on refresh as the
            // originally granted scope.
            scope = form.getOrDefault("scope", "openid offline_access " + ids.scopeName);
            refreshToken = issued.value;
        } else {
            sendError(exchange, 400, "unsupported_grant_type", "The grant type '" + grantType + "' is not supported.");
            return;
        }

        StubData.User user = data.user(userName);
        StubData.Token accessToken = data.issueAccessToken(userName, clientId);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken.value);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", ids.accessTokenLifetimeSeconds);
        if (refreshToken != null) {
            answer.addProperty("refresh_token", refreshToken);
        }
        if (scope != null && (" " + scope + " ").contains(" openid ")) {
            answer.addProperty("id_token", idToken(data, ids, user, clientId, nonce));
        }
        if (scope != null) {
            answer.addProperty("scope", scope);
        }
        sendJson(exchange, 200, answer);
    }

    /** A signed id token, also accepted by the SOAP service as an access token. */
    private String idToken(StubData data, StubData.IdsSettings ids, StubData.User user, String clientId, String nonce) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", server.baseUrl() + "/ids");
        claims.addProperty("sub", user.userId);
        claims.addProperty("aud", clientId);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + ids.accessTokenLifetimeSeconds);
        claims.addProperty("name", user.name);
        claims.addProperty("preferred_username", user.userName);
        claims.addProperty("client", user.client);
        claims.addProperty("tenant", ids.tenantId);
        if (nonce != null) {
            claims.addProperty("nonce", nonce);
        }
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signingInput = encoder.encodeToString(gson.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(gson.toJson(claims).getBytes(StandardCharsets.UTF_8));
        String secret = ids.clientSecret == null || ids.clientSecret.isEmpty() ? "stub-id-token-key" : ids.clientSecret;
        String token;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            token = signingInput + "." + encoder.encodeToString(mac.doFinal(signingInput.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        data.acceptToken(token, user.userName, clientId, ids.accessTokenLifetimeSeconds);
        return token;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP helpers
    // ------------------------------------------------------------------------------------------

    /** Reads application/x-www-form-urlencoded text (or a raw query); the first value of a key wins. */
    static Map<String, String> parseForm(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                key = URLDecoder.decode(key, StandardCharsets.UTF_8);
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // keep the raw text (the app does not encode the nonce and acr_values it adds)
            }
            values.putIfAbsent(key, value);
        }
        return values;
    }

    /** The callback URI from an authorize answer's "redirect: " line, or null. */
    public static URI redirectFrom(String authorizeAnswer) {
        for (String line : authorizeAnswer.split("\n")) {
            if (line.startsWith("redirect: ")) {
                return URI.create(line.substring("redirect: ".length()).trim());
            }
        }
        return null;
    }

    private void sendError(HttpExchange exchange, int status, String error, String description) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        sendJson(exchange, status, answer);
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("Pragma", "no-cache");
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
