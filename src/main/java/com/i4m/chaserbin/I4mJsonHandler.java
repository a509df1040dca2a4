/*
 * Builds the JSON request strings sent to the device. Most builders wrap a command id and a
 * payload as {"command": id, "data": ...}, where the payload is a string, an int, JSON null, or a
 * nested object of named ints or strings. getJsonStringWork is the exception: it writes three flat
 * fields with no command envelope. Every method catches JSONException, prints the stack trace and
 * still returns the object serialized as far as it was filled.
 */
package com.i4m.chaserbin;

import org.json.JSONException;
import org.json.JSONObject;

public class I4mJsonHandler {

    /**
     * The string is stored as-is. If newValue is null, org.json drops the "data" key instead of
     * writing null.
     */
    static String getJsonString(int postID, String newValue) {
        JSONObject jsonObject = new JSONObject( );

        try {
            jsonObject.put( "command", postID);
            jsonObject.put( "data", newValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Same envelope with a numeric payload. For example, (7, 30) gives {"command":7,"data":30}.
     */
    static String getJsonString(int postID, int newValue) {
        JSONObject jsonObject = new JSONObject( );

        try {
            jsonObject.put( "command", postID);
            jsonObject.put( "data", newValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    static String getJsonString(int postID) {
        JSONObject jsonObject = new JSONObject( );

        try {
            jsonObject.put( "command", postID);
            // JSONObject.NULL keeps the "data" key present with a JSON null value, since putting a
            // Java null would remove the key. For example, 5 gives {"command":5,"data":null}.
            jsonObject.put( "data", JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * The nested object pairs a product pointer with its value. For example, (3, 2, "x") gives
     * data {"pointer":2,"value":"x"}.
     */
    static String getJsonStringProduct(int postID, int productPointer, String newValue) {
        JSONObject jsonObject = new JSONObject( );
        JSONObject innerJsonObject = new JSONObject( );

        try {
            innerJsonObject.put( "pointer", productPointer);
            innerJsonObject.put( "value", newValue);

            jsonObject.put( "command", postID);
            jsonObject.put( "data", innerJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    static String getJsonStringProduct(int postID, int productPointer, int newValue) {
        JSONObject jsonObject = new JSONObject( );
        JSONObject innerJsonObject = new JSONObject( );

        try {
            innerJsonObject.put( "pointer", productPointer);
            innerJsonObject.put( "value", newValue);

            jsonObject.put( "command", postID);
            jsonObject.put( "data", innerJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * All three integers are passed through unchanged under their own key names in the nested
     * object.
     */
    static String getJsonStringCalSample(int postID, int productPointer, int productCalX100, int calSampleKgX10000) {
        JSONObject jsonObject = new JSONObject( );
        JSONObject innerJsonObject = new JSONObject( );

        try {
            innerJsonObject.put( "pointer", productPointer);
            innerJsonObject.put( "productCalX100", productCalX100);
            innerJsonObject.put( "calSampleKgX10000", calSampleKgX10000);

            jsonObject.put( "command", postID);
            jsonObject.put( "data", innerJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * No pointer is included here; only the two integers are nested under "data".
     */
    static String getJsonStringCalHectares(int postID, int hectareFactorX1000, int haCounterX1000000) {
        JSONObject jsonObject = new JSONObject( );
        JSONObject innerJsonObject = new JSONObject( );

        try {
            innerJsonObject.put( "hectareFactorX1000", hectareFactorX1000);
            innerJsonObject.put( "haCounterX1000000", haCounterX1000000);

            jsonObject.put( "command", postID);
            jsonObject.put( "data", innerJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Unlike the other builders, this one has no "command" or "data" key. The two booleans and the
     * rate are top-level fields.
     */
    static String getJsonStringWork(boolean masterPressed, int targetRateKg, boolean overlapping) {
        JSONObject jsonObject = new JSONObject( );

        try {
            jsonObject.put( "masterPressed", masterPressed);
            jsonObject.put( "targetRateKg", targetRateKg);
            jsonObject.put( "overlapping", overlapping);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * The nested object carries the load-cell average alongside the new value.
     */
    static String getJsonStringCalSpanKg(int postID, int loadcellAverage, int newValue) {
        JSONObject jsonObject = new JSONObject( );
        JSONObject innerJsonObject = new JSONObject( );

        try {
            innerJsonObject.put( "loadcellAverage", loadcellAverage);
            innerJsonObject.put( "value", newValue);

            jsonObject.put("command", postID);
            jsonObject.put("data", innerJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
