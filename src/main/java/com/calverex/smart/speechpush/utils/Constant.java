/*
 * Empty class in the utils package, declaring no fields or methods.
 */
package com.calverex.smart.speechpush.utils;

public class Constant {

}
