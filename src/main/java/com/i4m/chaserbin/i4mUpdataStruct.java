/*
 * Groups one update record: layer, holdingID, field and attributes strings plus a nested
 * i4mJsonStruct, all set once in the constructor and read only through getters.
 */
package com.i4m.chaserbin;

public class i4mUpdataStruct {

    private String layer;
    private String holdingID;
    private String field;
    private String attributes;
    private i4mJsonStruct JSON;


    public i4mUpdataStruct(String layer, String holdingID, String field, String attributes, i4mJsonStruct JSON) {

        this.layer = layer;
        this.holdingID = holdingID;
        this.field = field;
        this.attributes = attributes;
        this.JSON = JSON;

    }


    public String getLayer(){ return layer; }

    public String getHoldingID(){ return holdingID; }

    public String getField(){ return field; }

    public String getAttributes(){ return attributes; }

    /**
     * Returns the same nested object that was passed in, not a copy.
     */
    public i4mJsonStruct getJSON(){ return JSON; }


}
