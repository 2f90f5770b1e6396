/*
 * Maps each upstream error to a timer that triggers a retry, or to that error once maxRetries is
 * passed; retryCount lives on the instance, so sharing one instance shares the count.
 */
package com.pelraren.networklib.request.retry;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * 会根据重试的次数增加其相应的延迟，重试次数越多，延迟增加的时间越长
 */
public class RetryWithDelay implements Function<Observable<Throwable>, ObservableSource<?>> {
    // 延迟原始时间
    private static final int DELAY_TIME = 1000;

    //重试的次数
    private int retryCount;

    //允许最大的重试次数
    private final int maxRetries;

    public RetryWithDelay(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public ObservableSource<?> apply(final Observable<Throwable> observable) {
        return observable.flatMap(new Function<Throwable, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Throwable e) {
                if (++retryCount <= maxRetries) {
                    // 当重试的次数小于等于设置的最大重试次数时，通过Observable.timer()设置重试的时间间隔
                    long delay = new Random(System.nanoTime()).nextInt((int) (Math.pow(2, retryCount) * 1000)) + DELAY_TIME;
                    return Observable.timer(delay, TimeUnit.MILLISECONDS);
                }
                return Observable.error(e);
            }
        });
    }
}
