/*
 * Stub server for tests and the start command: a small working stand-in for the three Google Maps
 * web services the app calls (GoogleApiWebservice and its subclasses), answering from a list of
 * known places (stubs/server/stub-places.json, or the file named by the system property
 * "stub.places": name, address, lat, lng). Mounted at PATH ("/maps/api"); the app is pointed at it
 * by setting the system property GoogleApiWebservice.sGOOGLE_API_BASE_PROPERTY
 * ("com.pelbefen.googleApiBaseUrl") to server.baseUrl() + PATH. Only GET is served; no API key
 * is asked for. Every answer is JSON with a "status" as Google gives it.
 * - {PATH}/place/autocomplete/json?input=TEXT: the places whose name starts with or contains
 *   TEXT, then those whose address or "name, address" contains it (case-insensitive), at most
 *   five: {"status":"OK","predictions":[{"description":"name, address","place_id",
 *   "structured_formatting":{"main_text","secondary_text"}}]}; "ZERO_RESULTS" with no match,
 *   "INVALID_REQUEST" without input.
 * - {PATH}/directions/json?origin=A&destination=B[&waypoints=W1|W2...]: every stop is "lat,lng"
 *   or a text naming a known place (its "name, address", name or address, or a text containing
 *   the name); a waypoint "via:X" is passed through without ending a leg, "optimize:..." is
 *   ignored. One route: a leg per stop-to-stop stretch with start/end_address (the place's
 *   address; for a coordinate the nearest known place's address within 50 km, else "lat,lng"),
 *   start/end_location, distance {value metres (great-circle), text}, duration {value seconds at
 *   50 km/h, text} and one straight step per stretch (polyline of its two ends); the route has
 *   bounds, overview_polyline of all stops in order, summary, warnings, waypoint_order. Polylines
 *   use Google's encoded polyline format (what entity.google.Polyline decodes). "NOT_FOUND" when
 *   a stop is unknown, "INVALID_REQUEST" without origin or destination.
 * - {PATH}/geocode/json?latlng=LAT,LNG: the nearest known place within 50 km:
 *   {"status":"OK","results":[{"formatted_address","name","place_id","geometry":{"location"},
 *   "types"}]}; "ZERO_RESULTS" when none is that near, "INVALID_REQUEST" for a bad latlng.
 * Every request is kept, in order, as its path below PATH and its decoded query (requests()).
 */
package com.pelbefen.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GoogleApiHandler implements HttpHandler {

    /** The path the handler is registered under. */
    public static final String PATH = "/maps/api";
    /** The app's system property naming the Google API base (GoogleApiWebservice.sGOOGLE_API_BASE_PROPERTY). */
    public static final String BASE_URL_PROPERTY = "com.pelbefen.googleApiBaseUrl";
    /** The places file, relative to the working directory. */
    public static final String DEFAULT_PLACES_PATH = "stubs/server/stub-places.json";
    /** System property naming another places file. */
    public static final String PLACES_PROPERTY = "stub.places";

    static final String AUTOCOMPLETE = "/place/autocomplete/json";
    static final String DIRECTIONS = "/directions/json";
    static final String GEOCODE = "/geocode/json";

    private static final int MAX_PREDICTIONS = 5;
    /** How near a known place must be to name a coordinate. */
    private static final double NEARBY_METRES = 50_000;
    /** The assumed driving speed of the durations (50 km/h). */
    private static final double METRES_PER_SECOND = 50_000 / 3600.0;
    private static final double EARTH_RADIUS_METRES = 6_371_008.8;

    /** One known place (field names are the keys of the places file). */
    public static final class Place {
        public String name = "";
        public String address = "";
        public double lat;
        public double lng;

        /** What autocomplete suggests: "name, address". */
        public String description() {
            return name + ", " + address;
        }
    }

    private static final class PlacesFile {
        List<Place> places;
    }

    /** A resolved stop of a route. */
    private static final class Stop {
        final double lat;
        final double lng;
        final String address;
        final boolean passThrough;

        Stop(double lat, double lng, String address, boolean passThrough) {
            this.lat = lat;
            this.lng = lng;
            this.address = address;
            this.passThrough = passThrough;
        }
    }

    private final List<Place> places;
    private final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();

    /** Reads the places file named by "stub.places", or stubs/server/stub-places.json. */
    public GoogleApiHandler() throws IOException {
        this(Paths.get(System.getProperty(PLACES_PROPERTY, DEFAULT_PLACES_PATH)));
    }

    public GoogleApiHandler(Path placesFile) throws IOException {
        PlacesFile file = new Gson().fromJson(new String(Files.readAllBytes(placesFile), StandardCharsets.UTF_8), PlacesFile.class);
        List<Place> list = new ArrayList<>();
        if (file != null && file.places != null) {
            for (Place place : file.places) {
                if (place != null && place.name != null && place.address != null) {
                    list.add(place);
                }
            }
        }
        places = Collections.unmodifiableList(list);
    }

    /** The known places, in file order. */
    public List<Place> places() {
        return places;
    }

    /** The requests served so far, each as "/place/autocomplete/json?sensor=false&input=Osl". */
    public List<String> requests() {
        return requests;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String mount = exchange.getHttpContext().getPath();
            String rest = path.startsWith(mount) ? path.substring(mount.length()) : path;
            if (!rest.startsWith("/")) {
                rest = "/" + rest;
            }
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add(rawQuery == null ? rest : rest + "?" + URLDecoder.decode(rawQuery, StandardCharsets.UTF_8));
            boolean known = AUTOCOMPLETE.equals(rest) || DIRECTIONS.equals(rest) || GEOCODE.equals(rest);
            if (!known) {
                send(exchange, 404, status("NOT_FOUND"));
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, status("INVALID_REQUEST"));
            } else {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                JsonObject answer = AUTOCOMPLETE.equals(rest) ? autocomplete(query)
                        : DIRECTIONS.equals(rest) ? directions(query) : geocode(query);
                send(exchange, 200, answer);
            }
        } finally {
            exchange.close();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Place autocomplete
    // ------------------------------------------------------------------------------------------

    private JsonObject autocomplete(Map<String, String> query) {
        String input = normalise(query.get("input"));
        if (input.isEmpty()) {
            JsonObject answer = status("INVALID_REQUEST");
            answer.add("predictions", new JsonArray());
            return answer;
        }
        List<List<Place>> ranks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ranks.add(new ArrayList<>());
        }
        for (Place place : places) {
            String name = normalise(place.name);
            if (name.startsWith(input)) {
                ranks.get(0).add(place);
            } else if (name.contains(input)) {
                ranks.get(1).add(place);
            } else if (normalise(place.description()).contains(input)) {
                ranks.get(2).add(place);
            }
        }
        JsonArray predictions = new JsonArray();
        for (List<Place> rank : ranks) {
            for (Place place : rank) {
                if (predictions.size() < MAX_PREDICTIONS) {
                    JsonObject formatting = new JsonObject();
                    formatting.addProperty("main_text", place.name);
                    formatting.addProperty("secondary_text", place.address);
                    JsonObject prediction = new JsonObject();
                    prediction.addProperty("description", place.description());
                    prediction.addProperty("place_id", placeId(place));
                    prediction.add("structured_formatting", formatting);
                    predictions.add(prediction);
                }
            }
        }
        JsonObject answer = status(predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        answer.add("predictions", predictions);
        return answer;
    }

    // ------------------------------------------------------------------------------------------
    // Directions
    // ------------------------------------------------------------------------------------------

    private JsonObject directions(Map<String, String> query) {
        String origin = query.getOrDefault("origin", "").trim();
        String destination = query.getOrDefault("destination", "").trim();
        JsonObject answer;
        if (origin.isEmpty() || destination.isEmpty()) {
            answer = status("INVALID_REQUEST");
            answer.add("routes", new JsonArray());
            return answer;
        }
        List<Stop> stops = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        texts.add(origin);
        for (String waypoint : query.getOrDefault("waypoints", "").split("\\|")) {
            String text = waypoint.trim();
            // Google reorders the waypoints for "optimize:true" and reports the new order in
            // waypoint_order; here they stay in the given order and waypoint_order stays empty.
            if (!text.isEmpty() && !text.startsWith("optimize:")) {
                texts.add(text);
            }
        }
        texts.add(destination);
        for (int i = 0; i < texts.size(); i++) {
            String text = texts.get(i);
            boolean passThrough = i > 0 && i < texts.size() - 1 && text.startsWith("via:");
            Stop stop = resolve(passThrough ? text.substring("via:".length()).trim() : text, passThrough);
            if (stop == null) {
                answer = status("NOT_FOUND");
                answer.add("routes", new JsonArray());
                return answer;
            }
            stops.add(stop);
        }

        JsonArray legs = new JsonArray();
        List<Stop> legStops = new ArrayList<>();
        legStops.add(stops.get(0));
        for (int i = 1; i < stops.size(); i++) {
            legStops.add(stops.get(i));
            if (!stops.get(i).passThrough) {
                legs.add(leg(legStops));
                legStops = new ArrayList<>();
                legStops.add(stops.get(i));
            }
        }

        double north = -90, south = 90, east = -180, west = 180;
        for (Stop stop : stops) {
            north = Math.max(north, stop.lat);
            south = Math.min(south, stop.lat);
            east = Math.max(east, stop.lng);
            west = Math.min(west, stop.lng);
        }
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", location(north, east));
        bounds.add("southwest", location(south, west));
        JsonObject overview = new JsonObject();
        overview.addProperty("points", encodePolyline(stops));

        JsonObject route = new JsonObject();
        route.addProperty("summary", "Stub route");
        route.add("bounds", bounds);
        route.add("legs", legs);
        route.add("overview_polyline", overview);
        route.add("warnings", new JsonArray());
        route.add("waypoint_order", new JsonArray());
        JsonArray routes = new JsonArray();
        routes.add(route);
        answer = status("OK");
        answer.add("routes", routes);
        return answer;
    }

    /** A leg through the given stops (first and last are its ends), one straight step per stretch. */
    private JsonObject leg(List<Stop> stops) {
        JsonArray steps = new JsonArray();
        long metres = 0;
        long seconds = 0;
        for (int i = 1; i < stops.size(); i++) {
            Stop from = stops.get(i - 1);
            Stop to = stops.get(i);
            long stepMetres = Math.round(haversine(from.lat, from.lng, to.lat, to.lng));
            long stepSeconds = Math.round(stepMetres / METRES_PER_SECOND);
            metres += stepMetres;
            seconds += stepSeconds;
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encodePolyline(stops.subList(i - 1, i + 1)));
            JsonObject step = new JsonObject();
            step.add("distance", distance(stepMetres));
            step.add("duration", duration(stepSeconds));
            step.add("start_location", location(from.lat, from.lng));
            step.add("end_location", location(to.lat, to.lng));
            step.addProperty("html_instructions", "Drive to <b>" + to.address + "</b>");
            step.add("polyline", polyline);
            step.addProperty("travel_mode", "DRIVING");
            steps.add(step);
        }
        Stop start = stops.get(0);
        Stop end = stops.get(stops.size() - 1);
        JsonObject leg = new JsonObject();
        leg.add("distance", distance(metres));
        leg.add("duration", duration(seconds));
        leg.addProperty("start_address", start.address);
        leg.addProperty("end_address", end.address);
        leg.add("start_location", location(start.lat, start.lng));
        leg.add("end_location", location(end.lat, end.lng));
        leg.add("steps", steps);
        // Google lists a leg's "via:" points here; this stub leaves the array empty even when the
        // leg passes through some.
        leg.add("via_waypoint", new JsonArray());
        return leg;
    }

    /** A stop from "lat,lng" or from a text naming a known place; null when unknown. */
    private Stop resolve(String text, boolean passThrough) {
        double[] coordinates = parseLatLng(text);
        if (coordinates != null) {
            Place near = nearest(coordinates[0], coordinates[1]);
            String address = near != null ? near.address : formatCoordinate(coordinates[0]) + "," + formatCoordinate(coordinates[1]);
            return new Stop(coordinates[0], coordinates[1], address, passThrough);
        }
        Place place = findPlace(text);
        return place == null ? null : new Stop(place.lat, place.lng, place.address, passThrough);
    }

    /** The known place a text names: exactly, by containing its name, or by being part of it. */
    private Place findPlace(String text) {
        String wanted = normalise(text);
        if (wanted.isEmpty()) {
            return null;
        }
        for (Place place : places) {
            if (wanted.equals(normalise(place.description())) || wanted.equals(normalise(place.name))
                    || wanted.equals(normalise(place.address))) {
                return place;
            }
        }
        for (Place place : places) {
            if (wanted.contains(normalise(place.name))) {
                return place;
            }
        }
        if (wanted.length() >= 3) {
            for (Place place : places) {
                if (normalise(place.description()).contains(wanted)) {
                    return place;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Reverse geocoding
    // ------------------------------------------------------------------------------------------

    private JsonObject geocode(Map<String, String> query) {
        double[] coordinates = parseLatLng(query.getOrDefault("latlng", ""));
        JsonArray results = new JsonArray();
        JsonObject answer;
        if (coordinates == null) {
            answer = status("INVALID_REQUEST");
        } else {
            // Google's reverse geocoding gives several results for a point; here at most one known
            // place is returned, always as ROOFTOP and street_address.
            Place place = nearest(coordinates[0], coordinates[1]);
            if (place != null) {
                JsonObject geometry = new JsonObject();
                geometry.add("location", location(place.lat, place.lng));
                geometry.addProperty("location_type", "ROOFTOP");
                JsonArray types = new JsonArray();
                types.add("street_address");
                JsonObject result = new JsonObject();
                result.addProperty("formatted_address", place.address);
                result.addProperty("name", place.name);
                result.addProperty("place_id", placeId(place));
                result.add("geometry", geometry);
                result.add("types", types);
                results.add(result);
            }
            answer = status(place != null ? "OK" : "ZERO_RESULTS");
        }
        answer.add("results", results);
        return answer;
    }

    /** The known place nearest to a point, or null when none is within NEARBY_METRES. */
    private Place nearest(double lat, double lng) {
        Place best = null;
        double bestMetres = NEARBY_METRES;
        for (Place place : places) {
            double metres = haversine(lat, lng, place.lat, place.lng);
            if (metres <= bestMetres) {
                best = place;
                bestMetres = metres;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------------------------------
    // Geometry and formats
    // ------------------------------------------------------------------------------------------

    /** Great-circle distance in metres. */
    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Google's encoded polyline of the stops' coordinates (five decimals, deltas, 5-bit chunks). */
    private static String encodePolyline(List<Stop> stops) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (Stop stop : stops) {
            long lat = Math.round(stop.lat * 1e5);
            long lng = Math.round(stop.lng * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long delta, StringBuilder out) {
        long value = delta < 0 ? ~(delta << 1) : delta << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    /** "lat,lng" as two numbers in range, or null. */
    private static double[] parseLatLng(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject distance(long metres) {
        String text = metres < 1000 ? metres + " m"
                : metres < 100_000 ? String.format(Locale.ROOT, "%.1f km", metres / 1000.0)
                : Math.round(metres / 1000.0) + " km";
        JsonObject distance = new JsonObject();
        distance.addProperty("text", text);
        distance.addProperty("value", metres);
        return distance;
    }

    private static JsonObject duration(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        long hours = minutes / 60;
        minutes %= 60;
        String text = (hours > 0 ? hours + (hours == 1 ? " hour" : " hours") + (minutes > 0 ? " " : "") : "")
                + (minutes > 0 || hours == 0 ? minutes + (minutes == 1 ? " min" : " mins") : "");
        JsonObject duration = new JsonObject();
        duration.addProperty("text", text);
        duration.addProperty("value", seconds);
        return duration;
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        return location;
    }

    private static String formatCoordinate(double value) {
        return String.format(Locale.ROOT, "%.6f", value);
    }

    private String placeId(Place place) {
        return "stub-place-" + (places.indexOf(place) + 1);
    }

    private static String normalise(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            query.putIfAbsent(name, value);
        }
        return query;
    }

    private void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
