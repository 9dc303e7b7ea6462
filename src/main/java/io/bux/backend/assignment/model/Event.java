package io.bux.backend.assignment.model;

/**
 * The shape of every event sent over the WebSocket: a type and a body.
 */
public abstract class Event<T> {
    /**
     * Sent as the "type" field that clients check, for example trading.quote.
     */
    private final String type;
    private final T body;

    protected Event(String type, T body) {
        this.type = type;
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public T getBody() {
        return body;
    }
}
