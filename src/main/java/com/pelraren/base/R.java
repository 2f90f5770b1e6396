package com.pelraren.base;

public final class R {
    private R() {
    }
}
