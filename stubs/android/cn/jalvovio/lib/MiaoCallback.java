// Stand-in for the Miao health SDK (cn.jalvovio.lib), which no registry serves.
// Only the members the app's code calls. The SDK's calls report success here.
package cn.jalvovio.lib;

public interface MiaoCallback {
    void onSuccess();
}
