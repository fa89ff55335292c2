/*
 * Immutable value holding one vrachtbrief's hash, dateTime, klantcode, vrachtbriefcode, afzender
 * and ontvanger addresses, categorie and eenheid. Each field is public final and set once by the
 * constructor without checks, so nulls pass through unchanged.
 */
package com.welvanex.servicedigitaal.bulk.model;

public class Vrachtbrief {

    public final String hash;
    public final long dateTime;
    public final String klantcode;

    public final String vrachtbriefcode;

    public final SimpleAddress afzender;
    public final SimpleAddress ontvanger;

    public final String categorie;

    public final String eenheid;

    public Vrachtbrief(String hash, long dateTime, String klantcode, String vrachtbriefcode, SimpleAddress afzender, SimpleAddress ontvanger, String categorie, String eenheid) {
        this.hash = hash;
        this.dateTime = dateTime;
        this.klantcode = klantcode;
        this.vrachtbriefcode = vrachtbriefcode;
        this.afzender = afzender;
        this.ontvanger = ontvanger;
        this.categorie = categorie;
        this.eenheid = eenheid;
    }

    /**
     * Static nested, so a SimpleAddress can be built before the Vrachtbrief that takes it; its two
     * fields are final in the same way.
     */
    public static class SimpleAddress {

        public final String adres;
        public final String plaats;

        public SimpleAddress(String adres, String plaats) {
            this.adres = adres;
            this.plaats = plaats;
        }
    }

}
