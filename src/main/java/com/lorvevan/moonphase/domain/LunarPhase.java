/*
 * Mutable holder for one lunar result: a waxing or waning phase, a percentage and a calendar date.
 * The time and timezone start as MID and UTC until they are set.
 */
package com.lorvevan.moonphase.domain;

import java.util.GregorianCalendar;

public class LunarPhase {
    private Phase phase;
    /**
     * Boxed, so it stays null until setPercentage is called.
     */
    private Double percentage;
    private GregorianCalendar lunardate;
    /**
     * Default values that apply until a setter replaces them.
     */
    private Time time = Time.MID;
    private Timezone timezone = Timezone.UTC;

    public GregorianCalendar getLunardate() {
        return lunardate;
    }

    public void setLunardate(GregorianCalendar lunardate) {
        this.lunardate = lunardate;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public Timezone getTimezone() {
        return timezone;
    }

    public void setTimezone(Timezone timezone) {
        this.timezone = timezone;
    }

    public Double getPercentage() {
        return percentage;
    }

    public void setPercentage(Double percentage) {
        this.percentage = percentage;
    }

    public Phase getPhase() {
        return phase;
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
    }

}
