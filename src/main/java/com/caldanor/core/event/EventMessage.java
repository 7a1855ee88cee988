package com.caldanor.core.event;

/**
 * A message posted on EventBus: a code that says what happened, an optional sub code that narrows
 * it, and optional data.
 */
public class EventMessage<T> {

    private final int code;
    private final int subCode;
    private final T data;

    public EventMessage(int code) {
        this(code, null);
    }

    public EventMessage(int code, T data) {
        this(code, 0, data);
    }

    public EventMessage(int code, int subCode, T data) {
        this.code = code;
        this.subCode = subCode;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public int getType() {
        return code;
    }

    public int getSubCode() {
        return subCode;
    }

    public T getData() {
        return data;
    }
}
