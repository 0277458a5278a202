package net.brineza.util;

/**
 * A UiUpdateListener to be written as an anonymous class.
 */
public abstract class f implements UiUpdateListener {
}
