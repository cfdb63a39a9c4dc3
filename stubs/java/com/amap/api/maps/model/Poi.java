// Stand-in for AMap's Poi (map SDK not available here): a named point.
package com.amap.api.maps.model;

public class Poi {
    private final String name;
    private final LatLng coordinate;

    /**
     * poiId is dropped, unlike the real Poi, which keeps it.
     */
    public Poi(String name, LatLng coordinate, String poiId) {
        this.name = name;
        this.coordinate = coordinate;
    }

    public String getName() {
        return name;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }
}
