/*
 * Holds one record of timestamp, field name, crop name, latitude, longitude and accumulated mass.
 * All values are set once in the constructor and exposed only through getters, so an instance
 * cannot be changed after it is built.
 */
package com.i4m.chaserbin;

public class chaserBinDataStruct {
    private String timestamp;
    private String fieldName;
    private String cropName;
    private double latitude;
    private double longitude;
    /**
     * Stored as an int, so any fractional mass must be rounded or truncated before construction.
     */
    private int accumulatedMass;

    public chaserBinDataStruct(String timestamp, String fieldName, String cropName, double latitude, double longitude, int accumulatedMass) {
        this.timestamp = timestamp;
        this.fieldName = fieldName;
        this.cropName = cropName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accumulatedMass = accumulatedMass;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public String getCropName() {
        return this.cropName;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getAccumulatedMass() {
        return this.accumulatedMass;
    }
}
