package tn.creativeteam.chargi.model;

/**
 * A country as the country spinner shows it: only its name.
 */
public class Country {

    private String name;

    public Country(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
