package net.brineza.util.json.async;

import java.util.ArrayList;

/**
 * One HTTP header: a name and its value.
 */
public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }

    /** Headers in the order they were added; a name may occur more than once. */
    public static class Headers extends ArrayList<Header> {

        public Headers add(String name, String value) {
            add(new Header(name, value));
            return this;
        }
    }
}
