package com.caldanor.core.base;

import com.caldanor.core.network.retrofit.exeception.ApiException;

import io.reactivex.observers.DisposableObserver;

/**
 * Observer of one request. A reply goes to onSuccess and onResult, a failure to onError and
 * onFailure; subclasses override the pair they use. Business codes in the reply are checked by the
 * callers.
 */
public abstract class BaseObserver<T> extends DisposableObserver<T> {

    @Override
    public void onNext(T t) {
        onSuccess(t);
        onResult(t);
    }

    @Override
    public void onError(Throwable e) {
        ApiException exception = ApiException.from(e);
        onError(exception);
        onFailure(exception);
    }

    @Override
    public void onComplete() {
    }

    public void onSuccess(T t) {
    }

    public void onResult(T t) {
    }

    public void onError(ApiException e) {
    }

    public void onFailure(ApiException e) {
    }
}
