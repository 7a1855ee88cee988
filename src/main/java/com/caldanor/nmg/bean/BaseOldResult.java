/*
 * Takes a type parameter T but declares no fields or methods.
 */
package com.caldanor.nmg.bean;

public class BaseOldResult<T> {
}
