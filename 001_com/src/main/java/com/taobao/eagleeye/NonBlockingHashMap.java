package com.taobao.eagleeye;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A map that threads read and write without locking each other out.
 */
public class NonBlockingHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;
}
