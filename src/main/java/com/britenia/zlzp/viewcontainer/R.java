package com.britenia.zlzp.viewcontainer;

public final class R {
    private R() {}
}
