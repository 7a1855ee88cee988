/*
 * Declares no fields or methods, so it carries no data.
 */
package com.caldanor.nmg.base;

public class PostResultBean {
}
