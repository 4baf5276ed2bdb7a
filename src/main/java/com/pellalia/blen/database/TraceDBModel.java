package com.pellalia.blen.database;

/**
 * One row of the trace table.
 */
public class TraceDBModel {

    /**
     * Plain holder with public fields that callers set directly.
     */
    public int id;
    public String traceData;
}
