package regeo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for AMap's reverse-geocoding web service, which can't be reached here. The JVM's
 * http.proxyHost and http.proxyPort send the SDK's POST to /v3/geocode/regeo here. Each reply is
 * computed from the request's location and radius and the districts and roads of hangzhou.tsv.
 */
public class RegeoStandIn {
  private static final double DISTRICT_RANGE_METRES = 5000;

  private static HttpServer sServer;

  public static synchronized void start() throws IOException {
    if (sServer != null) {
      return;
    }
    final List<String[]> table = new ArrayList<String[]>();
    for (String line : Files.readAllLines(Paths.get("stubs/regeo/hangzhou.tsv"))) {
      table.add(line.split("\t"));
    }
    sServer = HttpServer.create(
        new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
    sServer.createContext("/v3/geocode/regeo", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] reply = answer(table, form).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
      }
    });
    sServer.start();
  }

  private static String param(String form, String name) {
    for (String pair : form.split("&")) {
      if (pair.startsWith(name + "=")) {
        return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  private static double distance(double lon, double lat, String[] row) {
    double dx = (lon - Double.parseDouble(row[2])) * Math.cos(Math.toRadians(lat)) * 111320;
    double dy = (lat - Double.parseDouble(row[3])) * 110540;
    return Math.sqrt(dx * dx + dy * dy);
  }

  private static JsonObject answer(List<String[]> table, String form) {
    String[] location = param(form, "location").split(",");
    final double lon = Double.parseDouble(location[0]);
    final double lat = Double.parseDouble(location[1]);
    double radius = Double.parseDouble(param(form, "radius"));

    String[] district = null;
    List<String[]> roads = new ArrayList<String[]>();
    for (String[] row : table) {
      double d = distance(lon, lat, row);
      if (row[0].equals("district") && d <= DISTRICT_RANGE_METRES
          && (district == null || d < distance(lon, lat, district))) {
        district = row;
      } else if (row[0].equals("road") && d <= radius) {
        roads.add(row);
      }
    }

    JsonObject reply = new JsonObject();
    if (district == null) {
      reply.addProperty("status", "0");
      reply.addProperty("info", "NO_DISTRICT_NEAR_LOCATION");
      return reply;
    }
    roads.sort(new Comparator<String[]>() {
      @Override
      public int compare(String[] a, String[] b) {
        return Double.compare(distance(lon, lat, a), distance(lon, lat, b));
      }
    });
    JsonArray roadArray = new JsonArray();
    for (String[] road : roads) {
      JsonObject r = new JsonObject();
      r.addProperty("name", road[1]);
      r.addProperty("distance", String.valueOf(Math.round(distance(lon, lat, road))));
      roadArray.add(r);
    }
    JsonObject component = new JsonObject();
    component.addProperty("district", district[1]);
    JsonObject regeocode = new JsonObject();
    regeocode.addProperty("formatted_address", district[1] + (roads.isEmpty() ? "" : roads.get(0)[1]));
    regeocode.add("addressComponent", component);
    regeocode.add("roads", roadArray);
    reply.addProperty("status", "1");
    reply.add("regeocode", regeocode);
    return reply;
  }
}
