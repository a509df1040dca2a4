/*
 * Holds one JSON record (timestamp, version, a double array named pin, a data string and its
 * dataType), set only by the constructor and read back through getters.
 */
package com.i4m.chaserbin;

public class i4mJsonStruct {

    private String timestamp;
    private String version;
    private double[] pin;
    private String data;
    private String dataType;

    public i4mJsonStruct(String timestamp, String version, double[] pin, String data, String dataType ) {

        this.timestamp = timestamp;
        this.version = version;
        this.pin = pin;
        this.data = data;
        this.dataType = dataType;

    }

    public String getTimestamp(){ return timestamp; }

    public String getVersion(){ return version; }

    /**
     * Returns the array given to the constructor, not a copy, so changes by a caller show up here.
     */
    public double[] getPin(){ return pin; }

    public String getData(){ return data; }

    public String getDataType(){ return dataType; }

}
