package com.welvanex.servicedigitaal.bulk.util;

import java.util.NoSuchElementException;

/**
 * Eigen Optional, omdat java.util.Optional pas vanaf API 24 bestaat. Bevat een waarde of is leeg.
 */
public final class Optional<T> {

    private static final Optional<?> EMPTY = new Optional<Object>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * Null geeft een lege Optional.
     */
    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? Optional.<T>empty() : new Optional<T>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * Gooit een NoSuchElementException als er geen waarde is.
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
