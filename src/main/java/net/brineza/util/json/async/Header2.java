package net.brineza.util.json.async;

import java.util.ArrayList;

/**
 * One HTTP header: a name and its value.
 */
public class Header2 {

    private final String name;
    private final String value;

    public Header2(String name, String value) {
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
    public static class Headers extends ArrayList<Header2> {

        public Headers add(String name, String value) {
            add(new Header2(name, value));
            return this;
        }
    }
}
