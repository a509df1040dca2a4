/*
 * Stand-in for the chaser bin's ECU, a device the app reaches over WiFi at
 * http://192.168.50.50/settings. It takes POST /settings with the bodies I4mJsonHandler builds,
 * {"command": id, "data": ...}, applies the command by the ids in src/main/res/values/integers.xml
 * and answers every post with its whole state. The raw loadcell readings (the load in the bin) are
 * given when it starts.
 */
package com.i4m.chaserbin.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class EcuStub extends StubServer {
    /** Command id to its name in integers.xml. */
    private final Map<Integer, String> commands = new HashMap<>();
    /**
     * The readings keep the values given to the constructor and no command changes them, so here
     * hopperKg moves only with quick zero, calibration and channel toggles, while on the device
     * the readings follow the load in the bin.
     */
    private final int[] rawLoadcell;
    private final boolean[] useLoadcell = {true, true, true, true};
    private int loadcellAdcZero = 0;
    private int loadcellAdcSpan = 1000;
    private int weightSpanKg = 1000;
    private int weightOffsetKg = 0;

    public EcuStub(int... rawLoadcell) throws Exception {
        this.rawLoadcell = rawLoadcell;
        NodeList integers = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/integers.xml")).getElementsByTagName("integer");
        for (int i = 0; i < integers.getLength(); i++) {
            Element integer = (Element) integers.item(i);
            commands.put(Integer.valueOf(integer.getTextContent().trim()), integer.getAttribute("name"));
        }
        server.createContext("/settings", this::settings);
        server.start();
    }

    /** The address the app's "ecuUrl" setting takes. */
    public String settingsUrl() {
        return url() + "/settings";
    }

    private synchronized void settings(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        apply(commands.getOrDefault(request.get("command").getAsInt(), ""), request.get("data"));
        reply(exchange, state().toString());
    }

    private void apply(String command, JsonElement data) {
        switch (command) {
            case "loadcellQuickZero":
                weightOffsetKg = data.getAsInt();
                break;
            case "loadcellCalZero":
                loadcellAdcZero = data.getAsInt();
                break;
            case "loadcellCalSpan":
                loadcellAdcSpan = data.getAsJsonObject().get("loadcellAverage").getAsInt();
                weightSpanKg = data.getAsJsonObject().get("value").getAsInt();
                break;
            default:
                if (command.startsWith("loadcellChannel")) {
                    int channel = command.charAt(command.length() - 1) - '0';
                    useLoadcell[channel] = !useLoadcell[channel];
                }
        }
    }

    /** What the ECU reports: the reply to every post. */
    public synchronized JsonObject state() {
        int sum = 0;
        int count = 0;
        JsonObject state = new JsonObject();
        for (int i = 0; i < 4; i++) {
            state.addProperty("useLoadcell" + i, useLoadcell[i]);
            state.addProperty("rawLoadcell" + i, rawLoadcell[i]);
            if (useLoadcell[i]) {
                sum += rawLoadcell[i];
                count++;
            }
        }
        int resolvedLoadcellAdc = count > 0 ? sum / count : 0;
        int hopperKg = weightOffsetKg;
        if (loadcellAdcSpan != loadcellAdcZero) {
            hopperKg += (int) ((long) (resolvedLoadcellAdc - loadcellAdcZero) * weightSpanKg / (loadcellAdcSpan - loadcellAdcZero));
        }
        state.addProperty("hopperKg", hopperKg);
        state.addProperty("weightOffsetKg", weightOffsetKg);
        // The battery voltage and both version strings are constants here, while the device
        // reports its own values.
        state.addProperty("batteryVoltageX10", 124);
        state.addProperty("hardwareVer", "stub-hw-1");
        state.addProperty("softwareVer", "stub-sw-1");
        state.addProperty("resolvedLoadcellAdc", resolvedLoadcellAdc);
        state.addProperty("loadcellAdcZero", loadcellAdcZero);
        state.addProperty("loadcellAdcSpan", loadcellAdcSpan);
        state.addProperty("weightSpanKg", weightSpanKg);
        return state;
    }
}
