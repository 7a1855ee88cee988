/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.caldanor.nmg.cloud.bean;

public class IllnessInfoBean {
}
