/*
 * Immutable record of one leave application: its id, its leave type's id and name, the applied
 * date, a rate, whether basic pay applies, and extra hours. The constructor stores every value as
 * given, except that a null rate becomes an empty string.
 */
package com.privevex.qruitend;

/**
 * One leave application.
 */
public class Leave {

    public final int id;
    public final int leaveTypeId;
    public final String appliedDate;
    public final String leaveTypeName;
    public final String rate;
    public final boolean payBasic;
    public final double extraHours;

    public Leave(int id, int leaveTypeId, String appliedDate, String leaveTypeName,
                 String rate, boolean payBasic, double extraHours) {
        this.id = id;
        this.leaveTypeId = leaveTypeId;
        this.appliedDate = appliedDate;
        this.leaveTypeName = leaveTypeName;
        this.rate = rate == null ? "" : rate;
        this.payBasic = payBasic;
        this.extraHours = extraHours;
    }
}
