/*
 * Integer ids for bindable properties, matched by binding classes' setVariable and change
 * handlers.
 */
package com.github.dalsavia.fastjetpack;

public class BR {
    /**
     * Id 0 stands for a change to every property of an observable at once.
     */
    public static final int _all = 0;
    public static final int vm = 1;
}
