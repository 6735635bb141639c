package com.velsario.cuso4.contract;

public final class R {
    private R() {}
}
