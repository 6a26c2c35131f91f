/*
 * A mutable holder filled field by field through its setters; city, country and continent have
 * getters, while admin1code and the three ids can be read only by the package or subclasses.
 */
package com.ixtevio.kwiltkit.geocode;

/**
 * A city found by the reverse geocoder: its names, its ids in the cities database and its
 * coordinates.
 */
public class GeocodeLocation {

    /**
     * Public and unchecked, so callers read and write the coordinates directly and any double is
     * kept.
     */
    public double latitude;
    public double longitude;

    protected String city;
    protected String country;
    protected String continent;
    protected String admin1code;
    /**
     * These ids stay 0 until their setters are called.
     */
    protected int continentId;
    protected int countryId;
    protected int cityId;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getContinent() {
        return continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public void setAdmin1code(String admin1code) {
        this.admin1code = admin1code;
    }

    public void setContinentId(int continentId) {
        this.continentId = continentId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }
}
