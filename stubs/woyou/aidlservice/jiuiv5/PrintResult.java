// Stand-in for the Sunmi device SDK's woyou.aidlservice.jiuiv5.PrintResult: the callback that reports how a command ended.
package woyou.aidlservice.jiuiv5;

public interface PrintResult {
    void onResult(int code, String message);
}
