/*
 * Holds one record's laad date and time, optional laad and los coordinates with accuracy, optional
 * los date and time, hoeveelheid, notitie and two flags. All of these are readable, and all except
 * verwijderd can be replaced through setters. Derived answers come from which fields are present:
 * hasLaadLocation and hasLosLocation need all three parts of their side, and isOpen depends on the
 * los date and time. No method checks values or ties fields together, so callers keep them
 * consistent.
 */
package com.welvanex.servicedigitaal.bulk.model;

import com.welvanex.servicedigitaal.bulk.util.Optional;

public class Rit {

    private String laadDatum;
    private String laadTijd;
    /**
     * Optional fields start as Optional.empty() instead of null, so a Rit made with the
     * two-argument constructor can be queried by hasLaadLocation, hasLosLocation and isOpen right
     * away.
     */
    private Optional<Double> laadLatitude = Optional.empty();
    private Optional<Double> laadLongitude = Optional.empty();
    private Optional<Double> laadAccuracy = Optional.empty();

    private Optional<String> losDatum = Optional.empty();
    private Optional<String> losTijd = Optional.empty();
    private Optional<Double> losLatitude = Optional.empty();
    private Optional<Double> losLongitude = Optional.empty();
    private Optional<Double> losAccuracy = Optional.empty();

    private Optional<Double> hoeveelheid = Optional.empty();
    private Optional<String> notitie = Optional.empty();

    private boolean laatste = false;

    /**
     * After construction this can only go from false to true: verwijder() sets it and no method
     * clears it.
     */
    private boolean verwijderd = false;

    /**
     * Leaves every other field at its default, so the new Rit has no locations, counts as open and
     * has both flags false.
     */
    public Rit(String laadDatum, String laadTijd) {
        this.laadDatum = laadDatum;
        this.laadTijd = laadTijd;
    }

    /**
     * Stores each argument as given; a null in place of an empty Optional would make the presence
     * checks below throw NullPointerException when they call isPresent on it.
     */
    public Rit(String laadDatum, String laadTijd,
            Optional<Double> laadLatitude, Optional<Double> laadLongitude, Optional<Double> laadAccuracy,
            Optional<String> losDatum, Optional<String> losTijd,
            Optional<Double> losLatitude, Optional<Double> losLongitude, Optional<Double> losAccuracy,
            Optional<Double> hoeveelheid,
            Optional<String> notitie,
            boolean laatste,
            boolean verwijderd) {
        this.laadDatum = laadDatum;
        this.laadTijd = laadTijd;
        this.laadLatitude = laadLatitude;
        this.laadLongitude = laadLongitude;
        this.laadAccuracy = laadAccuracy;
        this.losDatum = losDatum;
        this.losTijd = losTijd;
        this.losLatitude = losLatitude;
        this.losLongitude = losLongitude;
        this.losAccuracy = losAccuracy;
        this.hoeveelheid = hoeveelheid;
        this.notitie = notitie;

        this.laatste = laatste;
        this.verwijderd = verwijderd;
    }

    public String getLaadDatum() {
        return laadDatum;
    }

    public void setLaadDatum(String laadDatum) {
        this.laadDatum = laadDatum;
    }

    public String getLaadTijd() {
        return laadTijd;
    }

    public void setLaadTijd(String laadTijd) {
        this.laadTijd = laadTijd;
    }

    public Optional<String> getLosDatum() {
        return losDatum;
    }

    public void setLosDatum(Optional<String> losDatum) {
        this.losDatum = losDatum;
    }

    public Optional<String> getLosTijd() {
        return losTijd;
    }

    public void setLosTijd(Optional<String> losTijd) {
        this.losTijd = losTijd;
    }

    public Optional<Double> getHoeveelheid() {
        return hoeveelheid;
    }

    public void setHoeveelheid(Optional<Double> hoeveelheid) {
        this.hoeveelheid = hoeveelheid;
    }

    public Optional<Double> getLaadLatitude() {
        return laadLatitude;
    }

    public void setLaadLatitude(Optional<Double> laadLatitude) {
        this.laadLatitude = laadLatitude;
    }

    public Optional<Double> getLaadLongitude() {
        return laadLongitude;
    }

    public void setLaadLongitude(Optional<Double> laadLongitude) {
        this.laadLongitude = laadLongitude;
    }

    public Optional<Double> getLaadAccuracy() {
        return laadAccuracy;
    }

    public void setLaadAccuracy(Optional<Double> laadAccuracy) {
        this.laadAccuracy = laadAccuracy;
    }

    /**
     * True only when accuracy, latitude and longitude are all present; coordinates without an
     * accuracy give false.
     */
    public boolean hasLaadLocation() {
        return laadAccuracy.isPresent() && laadLatitude.isPresent() && laadLongitude.isPresent();
    }

    public Optional<Double> getLosLatitude() {
        return losLatitude;
    }

    public void setLosLatitude(Optional<Double> losLatitude) {
        this.losLatitude = losLatitude;
    }

    public Optional<Double> getLosLongitude() {
        return losLongitude;
    }

    public void setLosLongitude(Optional<Double> losLongitude) {
        this.losLongitude = losLongitude;
    }

    public Optional<Double> getLosAccuracy() {
        return losAccuracy;
    }

    public void setLosAccuracy(Optional<Double> losAccuracy) {
        this.losAccuracy = losAccuracy;
    }

    /**
     * Same rule as hasLaadLocation, applied to the los fields.
     */
    public boolean hasLosLocation() {
        return losAccuracy.isPresent() && losLatitude.isPresent() && losLongitude.isPresent();
    }


    public Optional<String> getNotitie() {
        return notitie;
    }

    public void setNotitie(Optional<String> notitie) {
        this.notitie = notitie;
    }


    public void setLaatste(boolean laatste) {
        this.laatste = laatste;
    }

    public boolean isLaatste() {
        return laatste;
    }

    public void verwijder() {
        verwijderd = true;
    }

    public boolean isVerwijderd() {
        return verwijderd;
    }

    /**
     * Open while either los part is missing: with only losDatum set the result is still true, and
     * it becomes false once losTijd is present too.
     */
    public boolean isOpen() {
        return !losDatum.isPresent() || !losTijd.isPresent();
    }

}
