/*
 * Stand-in for the Black Duck server, for tests and local tries only: a small HTTP server that
 * answers just the REST calls InitCustomField makes. Its state lives in memory, seeded from a JSON
 * file (stubs/seed.json) naming the API token, the projects with their versions, and the
 * project-version custom fields; it gives out the ids itself.
 * Start: BlackDuckStub <port> <seed file>
 */
package com.telsarix.blackduck.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlackDuckStub {
    private static final String FIELDS = "/api/custom-fields/objects/project-version/fields/";

    private static class Project {
        String name;
        Map<String, Version> versions = new LinkedHashMap<String, Version>();
    }

    private static class Version {
        String name;
        Map<String, List<String>> values = new HashMap<String, List<String>>();
    }

    private static class Field {
        String label;
        String type;
        Map<String, String> options = new LinkedHashMap<String, String>();
    }

    private static class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final String apiToken;
    private final Set<String> bearerTokens = new HashSet<String>();
    private final Map<String, Project> projects = new LinkedHashMap<String, Project>();
    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();
    private final HttpServer server;
    private int lastId;

    public static void main(String[] args) throws IOException {
        BlackDuckStub stub = new BlackDuckStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.printf("[STUB] listening on http://localhost:%d\n", stub.port());
    }

    public BlackDuckStub(int port, File seed) throws IOException {
        JsonNode root = mapper.readTree(seed);
        apiToken = root.path("apiToken").asText();
        for (JsonNode projectNode : root.path("projects")) {
            Project project = new Project();
            project.name = projectNode.path("name").asText();
            for (JsonNode versionNode : projectNode.path("versions")) {
                Version version = new Version();
                version.name = versionNode.asText();
                project.versions.put(newId(), version);
            }
            projects.put(newId(), project);
        }
        for (JsonNode fieldNode : root.path("customFields")) {
            Field field = new Field();
            field.label = fieldNode.path("label").asText();
            field.type = fieldNode.path("type").asText();
            for (JsonNode optionNode : fieldNode.path("options")) {
                field.options.put(newId(), optionNode.asText());
            }
            fields.put(newId(), field);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The values stored for a field of a project version; empty when none were set. */
    public synchronized List<String> values(String project, String version, String label) {
        for (Project p : projects.values()) {
            for (Version v : p.versions.values()) {
                if (!p.name.equals(project) || !v.name.equals(version)) {
                    continue;
                }
                for (Map.Entry<String, Field> f : fields.entrySet()) {
                    if (f.getValue().label.equals(label)) {
                        return v.values.getOrDefault(f.getKey(), Collections.<String>emptyList());
                    }
                }
            }
        }
        throw new IllegalArgumentException("not seeded: " + project + " " + version + " " + label);
    }

    /** The path of a DROPDOWN field's option, as the options call gives it in _meta.href. */
    public synchronized String optionPath(String label, String option) {
        for (Map.Entry<String, Field> f : fields.entrySet()) {
            for (Map.Entry<String, String> o : f.getValue().options.entrySet()) {
                if (f.getValue().label.equals(label) && o.getValue().equals(option)) {
                    return FIELDS + f.getKey() + "/options/" + o.getKey();
                }
            }
        }
        throw new IllegalArgumentException("not seeded: " + label + " " + option);
    }

    private String newId() {
        // Ids here are sequential decimal numbers counted across projects, versions, fields and
        // options, whereas the real Black Duck server uses UUIDs in its resource paths.
        return String.valueOf(++lastId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode reply;
        try {
            reply = answer(exchange);
        } catch (Status e) {
            status = e.code;
            reply = mapper.createObjectNode().put("errorMessage", e.getMessage());
        }
        byte[] bytes = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonNode answer(HttpExchange exchange) throws IOException, Status {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Matcher m;

        if (method.equals("POST") && path.equals("/api/tokens/authenticate")) {
            if (!("token " + apiToken).equals(auth)) {
                throw new Status(401, "unknown API token");
            }
            String bearerToken = UUID.randomUUID().toString();
            bearerTokens.add(bearerToken);
            // Only bearerToken is returned, and the token stays valid until the server stops; the
            // real Black Duck server also returns expiresInMilliseconds and lets the token expire.
            return mapper.createObjectNode().put("bearerToken", bearerToken);
        }
        if (auth == null || !auth.startsWith("Bearer ") || !bearerTokens.contains(auth.substring(7))) {
            throw new Status(401, "not signed in");
        }

        if (method.equals("GET") && path.equals("/api/projects")) {
            String name = search(exchange, "name");
            ObjectNode list = mapper.createObjectNode();
            ArrayNode items = list.putArray("items");
            // Every match comes back in one list with no totalCount, and limit or offset
            // parameters are ignored, unlike the real Black Duck API, which pages its lists.
            for (Map.Entry<String, Project> p : projects.entrySet()) {
                if (p.getValue().name.contains(name)) {
                    item(items, base + "/api/projects/" + p.getKey()).put("name", p.getValue().name);
                }
            }
            return list;
        }
        if (method.equals("GET") && (m = match("/api/projects/([^/]+)/versions", path)) != null) {
            Project project = found(projects.get(m.group(1)), "project " + m.group(1));
            String name = search(exchange, "versionName");
            ObjectNode list = mapper.createObjectNode();
            ArrayNode items = list.putArray("items");
            for (Map.Entry<String, Version> v : project.versions.entrySet()) {
                if (v.getValue().name.contains(name)) {
                    item(items, base + "/api/projects/" + m.group(1) + "/versions/" + v.getKey())
                        .put("versionName", v.getValue().name);
                }
            }
            return list;
        }
        if (method.equals("GET") && (m = match("/api/projects/([^/]+)/versions/([^/]+)/custom-fields", path)) != null) {
            Project project = found(projects.get(m.group(1)), "project " + m.group(1));
            Version version = found(project.versions.get(m.group(2)), "version " + m.group(2));
            ObjectNode list = mapper.createObjectNode();
            ArrayNode items = list.putArray("items");
            for (Map.Entry<String, Field> f : fields.entrySet()) {
                ObjectNode item = item(items, base + path + "/" + f.getKey())
                    .put("label", f.getValue().label).put("type", f.getValue().type);
                item.set("values", mapper.valueToTree(version.values.getOrDefault(f.getKey(), Collections.<String>emptyList())));
            }
            return list;
        }
        if (method.equals("GET") && (m = match(FIELDS + "([^/]+)/options", path)) != null) {
            Field field = found(fields.get(m.group(1)), "custom field " + m.group(1));
            ObjectNode list = mapper.createObjectNode();
            ArrayNode items = list.putArray("items");
            for (Map.Entry<String, String> o : field.options.entrySet()) {
                item(items, base + path + "/" + o.getKey()).put("label", o.getValue());
            }
            return list;
        }
        if (method.equals("PUT") && (m = match("/api/projects/([^/]+)/versions/([^/]+)/custom-fields/([^/]+)", path)) != null) {
            Project project = found(projects.get(m.group(1)), "project " + m.group(1));
            Version version = found(project.versions.get(m.group(2)), "version " + m.group(2));
            Field field = found(fields.get(m.group(3)), "custom field " + m.group(3));
            List<String> values = new ArrayList<String>();
            for (JsonNode value : mapper.readTree(exchange.getRequestBody()).path("values")) {
                values.add(value.asText());
            }
            if (field.type.equals("DROPDOWN")) {
                String optionsPath = FIELDS + m.group(3) + "/options/";
                for (String value : values) {
                    String valuePath = pathOf(value);
                    if (valuePath == null || !valuePath.startsWith(optionsPath)
                            || !field.options.containsKey(valuePath.substring(optionsPath.length()))) {
                        throw new Status(412, "not an option of " + field.label + ": " + value);
                    }
                }
            }
            version.values.put(m.group(3), values);
            System.out.printf("[STUB] %s %s: %s = %s\n", project.name, version.name, field.label, values);
            return mapper.createObjectNode().put("label", field.label).set("values", mapper.valueToTree(values));
        }
        throw new Status(404, "no such call: " + method + " " + path);
    }

    private ObjectNode item(ArrayNode items, String href) {
        ObjectNode item = items.addObject();
        item.putObject("_meta").put("href", href);
        return item;
    }

    private static <T> T found(T value, String what) throws Status {
        if (value == null) {
            throw new Status(404, "no " + what);
        }
        return value;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    // The query arrives form-encoded, as q=name:My+App.
    private static String search(HttpExchange exchange, String key) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String decoded = URLDecoder.decode(pair, "UTF-8");
            if (decoded.startsWith("q=" + key + ":")) {
                return decoded.substring(key.length() + 3);
            }
        }
        return "";
    }

    private static String pathOf(String url) {
        try {
            return new URI(url).getPath();
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
