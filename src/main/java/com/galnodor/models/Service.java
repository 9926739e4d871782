/*
 * Carries one service entry of a fare estimate between screens as a Serializable bean. Its type
 * and vehicle are the two inputs Category.keyFor turns into a category key, and type is kept
 * non-null for that use. The fee is parsed from server text, while price and finalPrice are set as
 * numbers.
 */
package com.galnodor.models;

import java.io.Serializable;

/**
 * A service offered for a ride (one entry of the "fareEstimateNew" answer): its row's id, texts,
 * icons, type ("tipo") and vehicle ("veiculo"), and its prices.
 */
public class Service implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized forms readable while the fields stay
     * compatible; changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;
    private String iconUrl;
    private String iconBase64;
    private String mapIconUrl;
    private boolean active;
    private String type = "";
    private String vehicle;
    /**
     * Boxed, so it stays null until set, unlike fee and price, which start at 0.0; unboxing it
     * while unset throws NullPointerException.
     */
    private Double finalPrice;
    private double fee;
    private double price;
    private boolean manual;

    /** The objectId of the service row. */
    public String getId() {
        return id;
    }

    public String getServiceId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public void setIconBase64(String iconBase64) {
        this.iconBase64 = iconBase64;
    }

    public String getMapIconUrl() {
        return mapIconUrl;
    }

    public void setMapIconUrl(String mapIconUrl) {
        this.mapIconUrl = mapIconUrl;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The service type ("tipo"); never null. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        // Whitespace and case are kept as given; Category.keyFor trims and upper-cases, so "
        // entrega " still counts as a delivery there.
        this.type = type != null ? type : "";
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public Double getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(Double finalPrice) {
        this.finalPrice = finalPrice;
    }

    public double getFee() {
        return fee;
    }

    /** The fee as the server sends it (text); text that is not a number gives 0. */
    public void setFee(String fee) {
        try {
            // Trimmed first, so " 12.5 " parses to 12.5; a comma decimal such as "12,5" throws and
            // leaves fee at 0.0.
            this.fee = fee != null ? Double.parseDouble(fee.trim()) : 0.0;
        } catch (NumberFormatException e) {
            this.fee = 0.0;
        }
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }
}
