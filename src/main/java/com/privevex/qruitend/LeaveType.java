package com.privevex.qruitend;

/**
 * A leave type, as listed by the backend, with its day-type {@code code}.
 */
public class LeaveType {

    /** Public-holiday code. */
    public static final String CODE_PUBLIC_HOLIDAY = "PH";
    /** Public-holiday-OT code. */
    public static final String CODE_PUBLIC_HOLIDAY_OT = "PHOT";
    /** Missing-data code. */
    public static final String CODE_MISSING_DATA = "MD";

    public final int id;
    public final String name;
    public final String code;

    public LeaveType(int id, String name, String code) {
        this.id = id;
        this.name = name;
        // A null code becomes empty, so comparisons against the code constants never meet null.
        this.code = code == null ? "" : code;
    }

    @Override
    public String toString() {
        // Returns the name, so adapters that show items through toString display it.
        return name;
    }
}
