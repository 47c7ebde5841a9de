/*
 * Names the data type codes as string constants, each one equal to its own name.
 */
package com.talrifen.model;

/**
 * Maximo Data Types
 */
public class MaximoConstants {
    /**
     * These are static final String literals, so the compiler inlines them into callers, and
     * changing a value needs those callers recompiled. They are matched with String.equals, which
     * is case-sensitive, so a dataType of "datetime" does not match DATETIME.
     */
    public static final String ALN = "ALN";
    public static final String AMOUNT = "AMOUNT";
    public static final String BLOB = "BLOB";
    public static final String CLASSSTRUCTURE = "CLASSSTRUCTURE";
    public static final String TIME = "TIME";
    public static final String NUMERICRANGE = "NUMERICRANGE";
    public static final String NUMRANGE = "NUMRANGE";
    public static final String LOWER = "LOWER";
    public static final String UPPER = "UPPER";
    public static final String CLOB = "CLOB";
    public static final String CROSSOVER = "CROSSOVER";
    public static final String CRYPTOX = "CRYPTOX";
    public static final String CRYPTO = "CRYPTO";
    public static final String DATE = "DATE";
    /**
     * RecordListResponse.Record.Attribute checks its dataType against this value to decide whether
     * to reformat a date-time for display.
     */
    public static final String DATETIME = "DATETIME";
    public static final String DECIMAL = "DECIMAL";
    public static final String DURATION = "DURATION";
    public static final String FLOAT = "FLOAT";
    public static final String GL = "GL";
    public static final String INTEGER = "INTEGER";
    public static final String LONGALN = "LONGALN";
    public static final String NUMERIC = "NUMERIC";
    public static final String SMALLINT = "SMALLINT";
    public static final String SYNONYM = "SYNONYM";
    public static final String TABLE = "TABLE";
    public static final String UNDEFINED_LOOKUP_TYPE = "UNDEFINED_LOOKUP_TYPE";
    public static final String YORN = "YORN";
}
