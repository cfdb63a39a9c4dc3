/*
 * Constant ids for data-binding variables: _all is 0, vm is 1.
 */
package com.obvarix.hongshanwater;

/**
 * 自动生成的数据绑定帮助类
 *
 */
public class BR {
    public static final int _all = 0;

    public static final int vm = 1;
}
