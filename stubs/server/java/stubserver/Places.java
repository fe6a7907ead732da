/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the small set of countries, US states and cities that
 * core/GetRegistrationCityList answers from, as the sign-up location screens ask for them
 * (country code, and for the US a state code that the app sends in lower case).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Places {

    static final class City {
        final String id;
        final String name;
        final String country;
        /** US state code, or "" elsewhere. */
        final String state;

        City(String id, String name, String country, String state) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.state = state;
        }
    }

    /** Country code, state code (or ""), then the city names. */
    private static final String[][] DATA = {
            {"US", "CA", "Los Angeles", "San Francisco", "San Diego"},
            {"US", "NY", "New York", "Buffalo", "Albany"},
            {"US", "TX", "Austin", "Houston", "Dallas"},
            {"US", "FL", "Miami", "Orlando", "Tampa"},
            {"US", "IL", "Chicago", "Springfield"},
            {"US", "WA", "Seattle", "Spokane"},
            {"GB", "", "London", "Manchester", "Brighton", "Edinburgh"},
            {"IL", "", "Tel Aviv", "Jerusalem", "Haifa"},
            {"BR", "", "Sao Paulo", "Rio de Janeiro", "Salvador"},
            {"ES", "", "Madrid", "Barcelona", "Valencia"},
            {"FR", "", "Paris", "Lyon", "Marseille"},
            {"DE", "", "Berlin", "Munich", "Hamburg"},
            {"CA", "", "Toronto", "Montreal", "Vancouver"},
            {"AU", "", "Sydney", "Melbourne"},
            {"MX", "", "Mexico City", "Guadalajara"},
    };

    private static final List<City> CITIES = new ArrayList<>();

    static {
        int id = 5000;
        for (String[] row : DATA) {
            for (int i = 2; i < row.length; i++) {
                CITIES.add(new City(String.valueOf(++id), row[i], row[0], row[1]));
            }
        }
    }

    /** The cities of a country, narrowed to one state when a state code is given. */
    static List<City> cities(String countryCode, String state) {
        List<City> found = new ArrayList<>();
        for (City city : CITIES) {
            if (city.country.equalsIgnoreCase(countryCode == null ? "" : countryCode.trim())
                    && (state == null || state.trim().isEmpty() || city.state.equalsIgnoreCase(state.trim()))) {
                found.add(city);
            }
        }
        return found;
    }

    static City byId(String id) {
        for (City city : CITIES) {
            if (city.id.equals(id)) {
                return city;
            }
        }
        return null;
    }

    static JsonArray toJson(List<City> cities) {
        JsonArray array = new JsonArray();
        for (City city : cities) {
            JsonObject json = new JsonObject();
            json.addProperty("id", city.id);
            json.addProperty("name", city.name);
            array.add(json);
        }
        return array;
    }
}
