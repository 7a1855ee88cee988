/*
 * Implements a single-assignment promise whose outcome is read through its Future view. A Promise
 * starts PENDING. The first call to resolve or reject fixes the state, stores the value or error,
 * and runs the matching callbacks in the order they were registered; any later call does nothing.
 * A callback registered through the future after settlement runs at once, so it does not matter
 * whether registration or settlement comes first. map and thenCompose each create a new Promise,
 * feed it from this one's callbacks, and return its future, which is how chains are built.
 */
package com.alvalin.future;

import java.util.ArrayList;
import java.util.List;

public class Promise<T> {
    enum State {
        PENDING, RESOLVED, REJECTED,
    }

    /**
     * Future view that reads and writes the outer promise's package-visible fields directly.
     * catchError and whenSuccess return this same view, while map and thenCompose return the
     * future of a new downstream promise.
     */
    class PromiseFuture implements Future {
        final Promise promise;

        PromiseFuture(Promise promise) {
            this.promise = promise;
        }

        @Override
        public Future catchError(FailCallback failCallback) {
            // If the promise is still PENDING, the stored callback is called later by reject. If
            // the promise has already been rejected, the callback is called here, because reject
            // will not walk the list again.
            promise.failCallbacks.add(failCallback);
            if (promise.state == State.REJECTED) {
                failCallback.onFail(promise.error);
            }
            return this;
        }

        @Override
        public Future whenSuccess(SuccessCallback successCallback) {
            promise.successCallbacks.add(successCallback);
            if (promise.state == State.RESOLVED) {
                successCallback.onSuccess(promise.result);
            }
            return this;
        }

        @Override
        public Future thenCompose(final ChainFunction chainFunction) {
            // The returned future settles the same way as the future produced by chainFunction, or
            // rejects at once if this promise rejects. Example: this promise resolves with 3 and
            // chainFunction returns a future that resolves with 6, so the returned future resolves
            // with 6.
            Promise next = new Promise();
            whenSuccess(new ChainSuccessCallback(this, chainFunction, next));
            catchError(new FailCallback() {
                @Override
                public void onFail(Throwable error) {
                    next.reject(error);
                }
            });
            return next.getFuture();
        }

        @Override
        public Future map(final MapFunction mapper) {
            // An Exception thrown by mapper becomes a rejection of next instead of escaping into
            // this promise's success loop. A rejection from upstream is passed through unchanged.
            Promise next = new Promise();
            whenSuccess(new SuccessCallback() {
                @Override
                public void onSuccess(Object result) {
                    Object mappedResult;
                    try {
                        mappedResult = mapper.onResult(result);
                    } catch (Exception ex) {
                        next.reject(ex);
                        // This return is required, because mappedResult is unassigned on this
                        // path.
                        return;
                    }
                    next.resolve(mappedResult);
                }
            });
            catchError(new FailCallback() {
                @Override
                public void onFail(Throwable error) {
                    next.reject(error);
                }
            });
            return next.getFuture();
        }
    }
    /**
     * Created once in the constructor, so getFuture always returns the same instance.
     */
    private final Future<T> future;
    /**
     * result is meaningful only in RESOLVED and error only in REJECTED.
     */
    State state = State.PENDING;
    T result;
    Throwable error;
    List<SuccessCallback<T>> successCallbacks = new ArrayList<>();
    List<FailCallback> failCallbacks = new ArrayList<>();
    private List<FinishCallback> finishCallbacks = new ArrayList<>();

    public Promise() {
        future = new PromiseFuture(this);
    }

    public Future<T> getFuture() {
        return future;
    }

    /**
     * Only the first settling call takes effect. A second reject, or a reject after resolve,
     * returns without changing state or calling any callbacks.
     */
    public void reject(Throwable error) {
        if (state != State.PENDING) {
            return;
        }
        state = State.REJECTED;
        this.error = error;
        // Failure callbacks run before finish callbacks, and each list runs in registration order.
        notifyFailed();
        notifyFinished();
    }

    public void resolve(T result) {
        if (state != State.PENDING) {
            return;
        }
        state = State.RESOLVED;
        this.result = result;
        notifySucceeded();
        notifyFinished();
    }

    private void notifyFinished() {
        for (FinishCallback finishCallback : finishCallbacks) {
            finishCallback.onFinished();
        }
    }

    private void notifyFailed() {
        for (FailCallback failCallback : failCallbacks) {
            failCallback.onFail(error);
        }
    }

    private void notifySucceeded() {
        for (SuccessCallback<T> successCallback : successCallbacks) {
            successCallback.onSuccess(result);
        }
    }

    /**
     * Runs the chain function on success and forwards the outcome of the
     * future it returns to the next promise.
     */
    static class ChainSuccessCallback implements SuccessCallback {
        final ChainFunction chainFunction;
        final Promise next;

        ChainSuccessCallback(Promise.PromiseFuture future, ChainFunction chainFunction, Promise next) {
            this.chainFunction = chainFunction;
            this.next = next;
        }

        /**
         * ForwardSuccess and ForwardFail copy the outcome of the inner future onto next.
         */
        static class ForwardSuccess implements SuccessCallback {
            final ChainSuccessCallback chain;

            ForwardSuccess(ChainSuccessCallback chain) {
                this.chain = chain;
            }

            @Override
            public void onSuccess(Object result) {
                chain.next.resolve(result);
            }
        }
        static class ForwardFail implements FailCallback {
            final ChainSuccessCallback chain;

            ForwardFail(ChainSuccessCallback chain) {
                this.chain = chain;
            }

            @Override
            public void onFail(Throwable error) {
                chain.next.reject(error);
            }
        }

        @Override
        public void onSuccess(Object result) {
            Future innerFuture;
            try {
                innerFuture = chainFunction.onResult(result);
                // A null result is turned into an exception so that it reaches next as a rejection
                // through the same catch path as a thrown exception.
                if (innerFuture == null) {
                    throw new RuntimeException("Callback returned no future.");
                }
            } catch (Exception ex) {
                next.reject(ex);
                return;
            }
            // Both forwarders are attached, but only one fires because the inner future settles
            // once. If the inner future has already settled, the forwarding happens immediately.
            innerFuture.whenSuccess(new ForwardSuccess(this));
            innerFuture.catchError(new ForwardFail(this));
        }
    }
}
