package com.obvarix.hongshanwater;

/**
 * 类似于安卓原生的R，用于触发databinding的编译
 */
public class DataBindingTriggerClass {

}
