/*
 * start() loads the table once, and later calls return early. Each request's body goes through
 * param() and answer(), which measure metres with a flat-earth approximation and key districts and
 * roads by that distance in TreeMaps. The nearest row therefore comes first, and rows at exactly
 * equal distance replace one another.
 */
package regeo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for AMap's reverse-geocoding web service, which can't be reached here: the JVM's
 * http.proxyHost and http.proxyPort send the SDK's POST to /v3/geocode/regeo here. Each reply is
 * computed from the form's location and radius and the districts and roads of hangzhou.tsv.
 */
public class RegeoStandIn {
  private static HttpServer sServer;

  public static synchronized void start() throws IOException {
    if (sServer != null) {
      return;
    }
    final List<String> table = Files.readAllLines(Paths.get("stubs/regeo/hangzhou.tsv"));
    sServer = HttpServer.create(
        new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
    sServer.createContext("/v3/geocode/regeo", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] reply = answer(table, form).toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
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
    return "";
  }

  private static JsonObject answer(List<String> table, String form) {
    String[] location = param(form, "location").split(",");
    double lon = Double.parseDouble(location[0]);
    double lat = Double.parseDouble(location[1]);
    double radius = Double.parseDouble(param(form, "radius"));
    // district within 5 km, nearest first; roads within the radius, nearest first
    TreeMap<Double, String> districts = new TreeMap<Double, String>();
    TreeMap<Double, String> roads = new TreeMap<Double, String>();
    for (String line : table) {
      String[] row = line.split("\t");
      double dx = (lon - Double.parseDouble(row[2])) * Math.cos(Math.toRadians(lat)) * 111320;
      double dy = (lat - Double.parseDouble(row[3])) * 110540;
      double d = Math.sqrt(dx * dx + dy * dy);
      boolean isDistrict = row[0].equals("district");
      if (d <= (isDistrict ? 5000 : radius)) {
        (isDistrict ? districts : roads).put(d, row[1]);
      }
    }

    JsonObject reply = new JsonObject();
    if (districts.isEmpty()) {
      reply.addProperty("status", "0");
      reply.addProperty("info", "NO_DISTRICT_NEAR_LOCATION");
      return reply;
    }
    String district = districts.firstEntry().getValue();
    JsonArray roadArray = new JsonArray();
    for (Map.Entry<Double, String> road : roads.entrySet()) {
      JsonObject r = new JsonObject();
      r.addProperty("name", road.getValue());
      r.addProperty("distance", String.valueOf(Math.round(road.getKey())));
      roadArray.add(r);
    }
    JsonObject component = new JsonObject();
    component.addProperty("district", district);
    JsonObject regeocode = new JsonObject();
    regeocode.addProperty("formatted_address",
        "浙江省杭州市" + district + (roads.isEmpty() ? "" : roads.firstEntry().getValue()));
    regeocode.add("addressComponent", component);
    regeocode.add("roads", roadArray);
    reply.addProperty("status", "1");
    reply.add("regeocode", regeocode);
    return reply;
  }
}
