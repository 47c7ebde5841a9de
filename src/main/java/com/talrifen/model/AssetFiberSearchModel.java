/*
 * Carries optional asset search criteria as strings (asset number, location, item number, status,
 * owner name and surname, city, town and address), and each setter returns this so the whole set
 * can be built in one chained expression.
 */
package com.talrifen.model;

public class AssetFiberSearchModel {

    /**
     * Every field starts null and stays null unless its setter is called, so a criteria object
     * holds only the values a caller chose to fill in.
     */
    private String assetNum;
    private String location;
    private String itemNum;
    private String status;
    private String name;
    private String surname;
    private String city;
    private String town;
    private String address;

    public String getAssetNum() {
        return assetNum;
    }

    public AssetFiberSearchModel setAssetNum(String assetNum) {
        this.assetNum = assetNum;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public AssetFiberSearchModel setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getItemNum() {
        return itemNum;
    }

    public AssetFiberSearchModel setItemNum(String itemNum) {
        this.itemNum = itemNum;
        return this;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Status is free text; no set of allowed values is checked here.
     */
    public AssetFiberSearchModel setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getName() {
        return name;
    }

    public AssetFiberSearchModel setName(String name) {
        this.name = name;
        return this;
    }

    public String getSurname() {
        return surname;
    }

    public AssetFiberSearchModel setSurname(String surname) {
        this.surname = surname;
        return this;
    }

    public String getCity() {
        return city;
    }

    public AssetFiberSearchModel setCity(String city) {
        this.city = city;
        return this;
    }

    public String getTown() {
        return town;
    }

    public AssetFiberSearchModel setTown(String town) {
        this.town = town;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public AssetFiberSearchModel setAddress(String address) {
        this.address = address;
        return this;
    }
}
