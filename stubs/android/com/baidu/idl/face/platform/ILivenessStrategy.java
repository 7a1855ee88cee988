// Stand-in for the liveness strategy type of the Baidu face SDK (com.baidu.idl.face.platform), which no
// registry serves. The app's code only passes it on.
package com.baidu.idl.face.platform;

public interface ILivenessStrategy {
}
