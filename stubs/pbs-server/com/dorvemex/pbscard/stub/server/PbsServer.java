// Stand-in for the PBS server, which is not to be had here: serves every PbsApi call from fleet.json.
package com.dorvemex.pbscard.stub.server;

import com.dorvemex.pbscard.config.AppConfig;
import com.dorvemex.pbscard.model.CheckVersionResponse;
import com.dorvemex.pbscard.model.CreatePaymentIntentRequest;
import com.dorvemex.pbscard.model.CreatePaymentIntentResponse;
import com.dorvemex.pbscard.model.CurrentRideRequest;
import com.dorvemex.pbscard.model.CurrentRideResponse;
import com.dorvemex.pbscard.model.LoginRequest;
import com.dorvemex.pbscard.model.LoginResponse;
import com.dorvemex.pbscard.model.RegisterNotificationsRequest;
import com.dorvemex.pbscard.model.TokenResponse;
import com.dorvemex.pbscard.model.TripResponse;
import com.dorvemex.pbscard.model.UploadSignatureRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Listens on AppConfig.SERVER_URL's host and port. Tokens are issued on login and checked on every
 * other call; trips are looked up among the signed-in vehicle's trips.
 */
public class PbsServer implements HttpHandler {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Set<String> SIGNED_IN_CALLS = Set.of("POST logout", "GET stripe/token",
            "POST notifications/register", "POST notifications/test", "POST rides/current", "GET trips",
            "POST payments/intent", "POST payments/complete", "POST trips/*/complete", "POST signatures");

    private record Reply(int status, Object body) {}
    private record Intent(long tripId, double amount) {}

    private final ObjectNode fleet;
    private final String basePath;
    private HttpServer server;
    private final Map<String, String> tokens = new HashMap<>();             // app token -> vehicleRef
    private final Map<String, String> notificationTokens = new HashMap<>(); // vehicleRef -> registration token
    private final Map<String, Intent> intents = new HashMap<>();            // payment intent id -> its trip
    private final Map<Long, Double> charged = new HashMap<>();              // trip id -> amount charged
    private final List<Long> completedTrips = new ArrayList<>();
    private final Map<Long, byte[]> signatures = new HashMap<>();

    private PbsServer(ObjectNode fleet, String basePath) {
        this.fleet = fleet;
        this.basePath = basePath;
    }

    /** Starts a server with a fresh copy of fleet.json's data. */
    public static PbsServer start() {
        try (InputStream in = PbsServer.class.getResourceAsStream("/fleet.json")) {
            URI uri = URI.create(AppConfig.SERVER_URL);
            PbsServer pbs = new PbsServer((ObjectNode) JSON.readTree(in), uri.getPath());
            pbs.server = HttpServer.create();
            pbs.server.bind(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            pbs.server.createContext(uri.getPath(), pbs);
            pbs.server.setExecutor(null);
            pbs.server.start();
            return pbs;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setVersion(int version, boolean forceUpdate) {
        fleet.put("version", version).put("forceUpdate", forceUpdate);
    }

    public synchronized void setCharged(long tripId) {
        charged.put(tripId, null);
    }

    public synchronized boolean isCharged(long tripId) {
        return charged.containsKey(tripId);
    }

    public synchronized byte[] getSignature(long tripId) {
        return signatures.get(tripId);
    }

    public synchronized String getNotificationToken(String vehicleRef) {
        return notificationTokens.get(vehicleRef);
    }

    public synchronized List<Long> getCompletedTrips() {
        return new ArrayList<>(completedTrips);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (IOException | RuntimeException e) {
            reply = new Reply(400, null);
        }
        byte[] body = reply.body() == null ? null : JSON.writeValueAsBytes(reply.body());
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(reply.status(), body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private Reply answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(basePath.length());
        String pathTripId = path.matches("trips/[^/]+/complete") ? path.split("/")[1] : null;
        String call = exchange.getRequestMethod() + " " + (pathTripId != null ? "trips/*/complete" : path);
        if (call.equals("GET version")) {
            return ok(JSON.convertValue(fleet, CheckVersionResponse.class));
        }
        if (call.equals("POST login")) {
            return login(read(exchange, LoginRequest.class));
        }
        if (!SIGNED_IN_CALLS.contains(call)) {
            return status(404);
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String vehicleRef = tokens.get(token);
        if (vehicleRef == null) {
            return status(401);
        }
        switch (call) {
            case "POST logout":
                tokens.remove(token);
                return status(200);
            case "GET stripe/token":
                TokenResponse connectionToken = new TokenResponse();
                connectionToken.setToken("pst_test_" + random());
                return ok(connectionToken);
            case "POST notifications/register":
                notificationTokens.put(vehicleRef, read(exchange, RegisterNotificationsRequest.class).getToken());
                return status(200);
            case "POST notifications/test":
                return status(notificationTokens.get(vehicleRef) != null ? 200 : 409);
            case "POST rides/current":
                String tripId = read(exchange, CurrentRideRequest.class).getTripId();
                JsonNode ride = tripId == null || tripId.isEmpty() ? openTrips(vehicleRef).stream().findFirst().orElse(null)
                        : trip(vehicleRef, tripId);
                return ride == null ? status(204) : ok(currentRide(ride));
            case "GET trips":
                return ok(openTrips(vehicleRef).stream().map(t -> JSON.convertValue(t, TripResponse.class)).toList());
            case "POST payments/intent":
                return createIntent(vehicleRef, read(exchange, CreatePaymentIntentRequest.class));
            case "POST payments/complete":
                CreatePaymentIntentRequest payment = read(exchange, CreatePaymentIntentRequest.class);
                Intent intent = intents.get(payment.getPaymentIntentId());
                if (intent == null || payment.getTripId() == null || intent.tripId() != payment.getTripId()) {
                    return status(400);
                }
                charged.put(intent.tripId(), intent.amount());
                return status(200);
            case "POST trips/*/complete":
                JsonNode completed = trip(vehicleRef, pathTripId);
                if (completed == null) {
                    return status(404);
                }
                completedTrips.add(completed.path("id").asLong());
                return status(200);
            default: // POST signatures
                UploadSignatureRequest signature = read(exchange, UploadSignatureRequest.class);
                JsonNode signed = trip(vehicleRef, signature.getTripId());
                if (signed == null) {
                    return status(400);
                }
                signatures.put(signed.path("id").asLong(), Base64.getDecoder().decode(signature.getB64Image()));
                return status(200);
        }
    }

    private Reply login(LoginRequest request) {
        JsonNode site = fleet.path("site");
        JsonNode vehicle = vehicle(request.getVehicleRef());
        if (!site.path("siteId").asText().equals(request.getSiteId()) || vehicle == null
                || !vehicle.path("password").asText().equals(request.getPassword())) {
            return status(401);
        }
        LoginResponse login = JSON.convertValue(site, LoginResponse.class);
        login.setToken(random());
        login.setVehicleRef(request.getVehicleRef());
        tokens.put(login.getToken(), login.getVehicleRef());
        return ok(login);
    }

    private Reply createIntent(String vehicleRef, CreatePaymentIntentRequest request) {
        JsonNode trip = trip(vehicleRef, request.getTripId());
        if (trip == null) {
            return status(404);
        }
        long tripId = trip.path("id").asLong();
        if (charged.containsKey(tripId)) {
            return new Reply(208, JSON.createObjectNode());
        }
        double price = request.getPrice() == null ? 0 : request.getPrice();
        double tip = request.getTip() == null ? 0 : request.getTip();
        String intentId = "pi_" + random();
        intents.put(intentId, new Intent(tripId, price + tip));
        CreatePaymentIntentResponse response = new CreatePaymentIntentResponse();
        response.setId(tripId);
        response.setIntentId(intentId);
        response.setClientSecret(intentId + "_secret_" + random());
        response.setPriceEstimated(BigDecimal.valueOf(price));
        response.setTip(BigDecimal.valueOf(tip));
        response.setStatus("requires_payment_method");
        return ok(response);
    }

    private CurrentRideResponse currentRide(JsonNode trip) {
        JsonNode site = fleet.path("site");
        long tripId = trip.path("id").asLong();
        CurrentRideResponse ride = JSON.convertValue(trip, CurrentRideResponse.class);
        ride.setTripId(tripId);
        ride.setTripIdentifier(trip.path("icId").asText());
        ride.setDestination(trip.path("destinationAddress").asText());
        ride.setLogoUrl(site.path("logoUrl").asText());
        ride.setFaviconUrl(site.path("faviconUrl").asText());
        ride.setSiteMainColor(site.path("siteColor").asText());
        ride.setFleetName(site.path("siteName").asText());
        ride.setCurrencySymbol(site.path("currencySymbol").asText());
        ride.setTripStatus(completedTrips.contains(tripId) ? "COMPLETED" : "ACTIVE");
        ride.setPaymentStatus(charged.containsKey(tripId) ? "PAID" : "UNPAID");
        ride.setPriceCharged(charged.get(tripId));
        return ride;
    }

    private JsonNode vehicle(String vehicleRef) {
        for (JsonNode vehicle : fleet.path("vehicles")) {
            if (vehicle.path("vehicleRef").asText().equals(vehicleRef)) {
                return vehicle;
            }
        }
        return null;
    }

    /** The vehicle's trip with this id (a number or its text), or null. */
    private JsonNode trip(String vehicleRef, Object tripId) {
        for (JsonNode trip : vehicle(vehicleRef).path("trips")) {
            if (trip.path("id").asText().equals(String.valueOf(tripId))) {
                return trip;
            }
        }
        return null;
    }

    private List<JsonNode> openTrips(String vehicleRef) {
        List<JsonNode> open = new ArrayList<>();
        for (JsonNode trip : vehicle(vehicleRef).path("trips")) {
            if (!charged.containsKey(trip.path("id").asLong())) {
                open.add(trip);
            }
        }
        return open;
    }

    private static <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        return JSON.readValue(exchange.getRequestBody(), type);
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static Reply status(int status) {
        return new Reply(status, null);
    }
}
