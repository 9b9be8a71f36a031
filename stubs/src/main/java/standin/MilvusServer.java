/*
 * Stand-in of a Milvus server and of an embedding service, in one small HTTP server on this
 * machine. It serves the Milvus REST (v2) calls the DAO makes (upsert/insert, search, query,
 * delete) on in-memory collections, made on first write, ranking hits by cosine similarity; the
 * filter is "field in [..]" clauses joined by " and ". /v1/embeddings turns each input text into a
 * vector of hashed character unigrams and bigrams, so texts sharing words score higher.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MilvusServer {
    private static final int DIMENSION = 256;

    private final Map<String, Map<String, JSONObject>> collections = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * Starts on the given port of localhost; 0 takes a free one.
     */
    public MilvusServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        JSONObject result = new JSONObject();
        try {
            result.put("data", path.equals("/v1/embeddings") ? embeddings(body.getJSONArray("input"))
                    : entities(path.substring(path.lastIndexOf('/') + 1), body));
            result.put("code", 0);
        } catch (RuntimeException e) {
            result.put("code", 1100);
            result.put("message", String.valueOf(e.getMessage()));
        }
        byte[] answer = result.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Object entities(String operation, JSONObject body) {
        // Unlike Milvus, which answers with an error when a collection has not been created first,
        // this stub makes an empty collection for any name on its first use, including queries,
        // searches and deletes.
        Map<String, JSONObject> rows = collections.computeIfAbsent(body.getString("collectionName"), name -> new ConcurrentHashMap<>());
        switch (operation) {
            case "insert":
            case "upsert":
                for (Object row : body.getJSONArray("data")) {
                    rows.put(((JSONObject) row).getString("id"), (JSONObject) row);
                }
                return Map.of(operation + "Count", body.getJSONArray("data").size());
            case "delete":
                rows.values().removeIf(row -> matches(row, body.getString("filter")));
                return new JSONObject();
            case "query":
                return rows.values().stream().filter(row -> matches(row, body.getString("filter")))
                        .map(row -> output(row, body.getJSONArray("outputFields"))).toList();
            case "search":
                List<Float> vector = body.getJSONArray("data").getJSONArray(0).toJavaList(Float.class);
                List<JSONObject> hits = new ArrayList<>();
                for (JSONObject row : rows.values()) {
                    if (matches(row, body.getString("filter"))) {
                        JSONObject hit = output(row, body.getJSONArray("outputFields"));
                        hit.put("distance", cosine(vector, row.getJSONArray("vector").toJavaList(Float.class)));
                        hits.add(hit);
                    }
                }
                hits.sort(Comparator.comparingDouble((JSONObject hit) -> hit.getDoubleValue("distance")).reversed());
                return hits.subList(0, Math.min(body.getIntValue("limit"), hits.size()));
            default:
                throw new IllegalArgumentException("unknown operation " + operation);
        }
    }

    private static JSONObject output(JSONObject row, JSONArray fields) {
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        out.put("id", row.get("id"));
        if (fields != null) {
            fields.forEach(field -> out.put((String) field, row.get(field)));
        }
        return out;
    }

    /**
     * Milvus filter expressions also take comparison operators, or, not and like. This stub parses
     * only "in" clauses and throws on any other form. It compares values as text with quotes
     * removed, so 5 and "5" both match a stored 5.
     */
    private static boolean matches(JSONObject row, String filter) {
        if (filter == null || filter.isBlank()) {
            return true;
        }
        for (String clause : filter.split(" and ")) {
            String[] parts = clause.trim().split("\\s+in\\s+", 2);
            if (parts.length != 2) {
                throw new IllegalArgumentException("unsupported filter " + clause);
            }
            String list = parts[1].trim();
            Set<String> values = new HashSet<>();
            for (String value : list.substring(1, list.length() - 1).split(",")) {
                values.add(value.trim().replace("\"", ""));
            }
            if (!values.contains(String.valueOf(row.get(parts[0].trim())))) {
                return false;
            }
        }
        return true;
    }

    private static double cosine(List<Float> a, List<Float> b) {
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            dot += a.get(i) * b.get(i);
            normA += a.get(i) * a.get(i);
            normB += b.get(i) * b.get(i);
        }
        return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
    }

    private static List<JSONObject> embeddings(JSONArray input) {
        List<JSONObject> data = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            String text = String.valueOf(input.getString(i)).toLowerCase();
            float[] vector = new float[DIMENSION];
            for (int j = 0; j < text.length(); j++) {
                if (!Character.isWhitespace(text.charAt(j))) {
                    vector[Math.floorMod(text.substring(j, j + 1).hashCode(), DIMENSION)] += 1;
                    if (j + 1 < text.length()) {
                        vector[Math.floorMod(text.substring(j, j + 2).hashCode(), DIMENSION)] += 1;
                    }
                }
            }
            double norm = 0;
            for (float v : vector) {
                norm += v * v;
            }
            List<Float> embedding = new ArrayList<>(DIMENSION);
            for (float v : vector) {
                embedding.add(norm == 0 ? 0f : (float) (v / Math.sqrt(norm)));
            }
            JSONObject item = new JSONObject();
            item.put("index", i);
            item.put("embedding", embedding);
            data.add(item);
        }
        return data;
    }
}
